/*
 * Generic DAO for stored user sessions, plus a logout operation that ends the live web session
 * linked to a stored session.
 */
package com.dorsatec.dao;

import com.dorsatec.data.party.UserSession;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.utils.ParamName;

import javax.servlet.http.HttpSession;

@DaoFor(UserSession.class)
public class UserSessionDao extends DaoImpl<UserSession> {
    @In
    private WebServer web;

    public UserSessionDao(DaoManager dao, Class clazz) {
        super(clazz);
    }

    /**
     * Loads the stored session by id and invalidates the matching HTTP session through the web
     * server. An unknown id, or a web session that no longer exists, is silently ignored, and the
     * stored row itself is left unchanged.
     */
    public void logout(@ParamName("session") Long sessionId) {
        UserSession userSession = db.load(UserSession.class, sessionId);
        if (userSession == null) {
            return;
        }
        HttpSession session = web.getSession(userSession.getJsessionId());
        if (session != null) {
            session.invalidate();
        }
    }
}
