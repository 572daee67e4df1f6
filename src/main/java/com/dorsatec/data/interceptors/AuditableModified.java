/*
 * Lets an entity's last-modified time be set; there is no getter.
 */
package com.dorsatec.data.interceptors;

import java.util.Date;

public interface AuditableModified {

    void setLastModified(Date lastModified);
}
