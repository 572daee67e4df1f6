/*
 * Resolves a web session id to its user by finding a UserSession row with that id and no end date,
 * and returns null when there is none. A found user is initialized through the user DAO, announced
 * as a Login.success event marked as a lookup, and counted as an http-login. The user is then
 * returned in a map under the key user.
 */
package com.dorsatec.party;

import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserSession;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.web.SessionLookup;
import com.dorsatec.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCSessionLookup implements SessionLookup {

    private static final Logger log = LoggerFactory.getLogger(JDBCSessionLookup.class);
    
    private DbManager db = Kernel.get(DbManager.class);
    private MessageBus msg;
    
    @Override
    public Map<String, ? extends Object> lookup(String id) {
        UserSession session = db.firstResult(UserSession.class, "FROM UserSession s WHERE s.jsessionId = :id and endDate IS NULL", "id", id);
        if(session == null) {
            return null; 
        }
        User user = session.getUser();
        db.getDao(User.class).initialize(user);
        log.debug("Logging in via lookup {}", user.getName());
        Kernel.<MessageBus>get(MessageBus.class).send("Login.success", (HashMap) Utils.toMap("user", user, "jsessionid", id, "lookup", "true"));
        Monitoring.getCounter("http-login").increase();
        return Utils.toMap("user", user);
    }

}
