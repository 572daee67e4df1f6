/*
 * Declares how callers get a Session: by logging in directly, or by running a function with a
 * session for a given user or for the system user. It also declares queries for the system's
 * maintenance and read-only modes.
 */
package com.dorsatec;

import com.dorsatec.data.party.User;
import com.dorsatec.kernel.service.ServiceInterface;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.ResponseHandler;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The Repository service provides a way to get Session objects
 */
@ServiceInterface
public interface Repository {

    public Session login(String name, String pw);

    public <T> T callAsSystem(Function<Session,T> function);

    @Deprecated
    public Session systemSession();

    public Session login(User user);

    public User getSystemUser();

    @Deprecated
    public void runAsSystem(Handler<Session> handler);

    @Deprecated
    public <T> T runAsSystem(ResponseHandler<T, Session> handler);

    @Deprecated
    public void runAs(User user, Handler<Session> handler);

    @Deprecated
    public <T> T runAs(User user, ResponseHandler<T, Session> handler);

    public void run(User user, Consumer<Session> handler);

    public void run(User user, String password, Consumer<Session> handler);

    public <T> T call(User user, Function<Session, T> handler);

    /**
     * The password overloads let a caller supply credentials for the target user; the other
     * overloads take none.
     */
    public <T> T call(User user, String password, Function<Session, T> handler);

    public boolean inMaintenanceMode();

    public boolean inReadOnlyMode();
}
