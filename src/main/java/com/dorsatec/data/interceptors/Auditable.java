/*
 * Lets an entity's creation time be read and set through one type.
 */
package com.dorsatec.data.interceptors;

import java.util.Date;

public interface Auditable {

    Date getCreatedDate();

    void setCreatedDate(Date createdDate);
}
