/*
 * Counts the login attempts recorded in the system audit table for one host since a given time,
 * either in total through a COUNT query or for one user by filtering the loaded rows on their
 * description.
 */
package com.dorsatec.dao;

import com.dorsatec.data.SystemAudit;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;

import java.util.Date;
import java.util.List;

@DaoFor(SystemAudit.class)
public class SystemAuditDAO extends DaoImpl<SystemAudit> {

    public SystemAuditDAO(DaoManager daos, Class clazz) {
        super(clazz);
    }

    public long getLoginAttemptsSince(Date date, String host) {
        List<Number> result = db.query(Number.class, "SELECT COUNT(sa) FROM SystemAudit sa WHERE sa.host = :host AND sa.action = :action AND sa.createdDate >= :createdDate", new Object[]{"action", "LOGIN ATTEMPT", "createdDate", date, "host", host});
        // COUNT yields a single row, and a null value there is treated as zero attempts.
        return result.get(0) == null ? 0 : result.get(0).longValue();
    }

    public long getLoginAttemptsForUser(Date date, String host, String user) {
        List<SystemAudit> result = db.query(SystemAudit.class, "SELECT sa FROM SystemAudit sa WHERE sa.host = :host AND sa.action = :action AND sa.createdDate >= :createdDate", new Object[]{"action", "LOGIN ATTEMPT", "createdDate", date, "host", host});
        // The user is matched only through the description text, ignoring case: user "alice"
        // matches "Using Alice" but not "using alice2".
        return result.stream().filter(audit -> audit.getDescription().equalsIgnoreCase("using " + user)).count();
    }
}
