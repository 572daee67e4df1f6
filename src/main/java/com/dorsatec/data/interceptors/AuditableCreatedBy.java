/*
 * Lets an entity's creating user be read and set through one type.
 */
package com.dorsatec.data.interceptors;

import com.dorsatec.data.party.User;

public interface AuditableCreatedBy {

    User getCreatedBy();

    void setCreatedBy(User createdBy);
}
