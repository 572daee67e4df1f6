/*
 * Creates user sessions and runs caller functions inside a transaction with a chosen user and
 * session bound to the current thread, then restores whatever user and session were bound before.
 * It also keeps the system mode in memory, starting from the system.mode property and changed
 * through the changeMode endpoint. It listens synchronously for entity and document events:
 * updates are refused while the mode is Read Only, and moved documents get generated values for
 * their empty auto-number and UUID fields. The deprecated Handler and ResponseHandler methods are
 * adapted onto the Function-based ones.
 */
package com.dorsatec;

import com.dorsatec.autonumber.AutoNumberGenerator;
import com.dorsatec.dao.UserDao;
import com.dorsatec.data.AuditType;
import com.dorsatec.data.node.IndexType;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Binder;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.license.LicenseService;
import com.dorsatec.resolvers.PartyResolver;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.security.AuthenticationService;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.ResponseHandler;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.web.AdminService;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The Repository manages access to repository.
 *
 */
@Singleton
@Path("system")
@AutoStart(role = "papertrail")
@AdminService
public class RepositoryImpl implements Repository {

    private static final Logger log = LoggerFactory.getLogger(RepositoryImpl.class);

    @In private LicenseService licenseService;
    @In private DbManager db;
    @In private PartyResolver partyResolver;
    @In private MessageBus msg;
    @In private AutoNumberGenerator autoNumber;
    static {
        // Runs once, when the class is loaded, before any instance exists.
        Version.print();
    }
    @Property("system.mode") private String mode;

    @Override
    public Session login(String name, String pw) {
        // Login is refused outright when the license check fails, before any database lookup.
        if (!licenseService.isValid()) {
            throw new IllegalStateException("Papertrail license is invalid");
        }
        UserDao userDao = db.getDao(User.class, UserDao.class);
        User user = userDao.findByLogin(name);
        // An unknown login name fails validation, with the name in the message, instead of
        // returning null.
        ValidationUtils.notNull(user,"Invalid login: " + name);
        return _login(user);
    }

    @Override
    public Session login(User user) {
        return _login(user);
    }

    @Override
    public User getSystemUser() {
        User user = partyResolver.resolveUser("System");
        db.getDao(User.class).initialize(user);
        return user;
    }

    private Session _login(User user) {
        // The user is passed through ensureConnected and initialized through its DAO before the
        // session is built.
        User u = (User) db.ensureConnected(user);
        db.getDao(User.class).initialize(u);
        if (!user.isActive()) {
            throw new ValidationException("User is deactivated");
        }
        Session s = new SessionImpl(u);
        // Every new session is passed to Kernel.extend before use, the same step callAsSystem and
        // systemSession take.
        Kernel.extend(s);
        return s;
    }

    @Override
    public void runAsSystem(Handler<Session> handler) {
        runAsSystem(new VoidResponseHandler(handler));
    }

    @Override @Deprecated
    public <T> T runAsSystem(ResponseHandler<T, Session> handler) {
        return callAsSystem(handler::handle);
    }

    @Override
    public <T> T callAsSystem(Function<Session, T> handler) {
        // The system user is resolved before the transaction starts, so the lookup is not part of
        // it.
        User user = getSystemUser();
        return TxTemplate.execute(new TxCallbackReturn<T>() {
            @Override
            public T doInTx(DbManager db) {
                User current = Kernel.safeGet(User.class);
                Binder b1 = null;
                Session currentSession = Kernel.safeGet(Session.class);
                // If the thread is already bound to the system user, no new user binding is made,
                // and the finally block then leaves that binding alone.
                if (!user.equals(current)) {
                    b1 = Kernel.bind(User.class).toThreadLocal(user);
                }
                // The second argument true is also passed in systemSession; _login builds its
                // sessions without it.
                Session session = new SessionImpl(user, true);
                Kernel.extend(session);
                Binder b2 = Kernel.bind(Session.class).toThreadLocal(session);
                try {
                    return handler.apply(session);
                } finally {
                    if (b1 != null) {
                        b1.unbind();
                        Kernel.bind(User.class).toThreadLocal(current);
                    }
                    if (b2 != null) {
                        b2.unbind();
                        Kernel.destroy(session);
                        // With no previous session, the Session binding is only removed, not
                        // replaced.
                        if (currentSession != null) {
                            Kernel.bind(Session.class).toThreadLocal(currentSession);
                        }
                    }
                }
            }
        });
    }

    @Override
    @Deprecated
    public Session systemSession() {
        if (!licenseService.isValid()) {
            throw new IllegalStateException("Papertrail license is invalid");
        }
        // Looks up the system user again through a query. The User binding made below is not
        // undone here, so it stays on the thread after this method returns.
        User user = db.firstResult(User.class, "SELECT u From User as u where u = :login", "login", getSystemUser());
        Session s = new SessionImpl(user, true);
        Kernel.extend(s);
        Kernel.bind(User.class).toThreadLocal(s.getUser());
        return s;
    }

    @Override
    public void runAs(User user, Handler<Session> handler) {
        runAs(user, new VoidResponseHandler(handler));
    }

    @Override @Deprecated
    public <T> T runAs(User user, ResponseHandler<T, Session> handler) {
        return call(user, handler::handle);
    }

    @Override
    public void run(User user, String password, Consumer<Session> handler) {
        call(user, password, s -> {
            handler.accept(s);
            return null;
        });
    }

    @Override
    public void run(User user, Consumer<Session> handler) {
        run(user, null, handler);
    }

    @Override
    public <T> T call(User user, Function<Session, T> handler) {
        return call(user, null, handler);
    }

    @Override
    public <T> T call(User user, String password, Function<Session, T> handler) {
        // Only the name is compared, so any user named exactly System is rejected before a
        // transaction is opened.
        if (user.getName().equals("System")) {
            throw new AccessDeniedException("Cannot run as system");
        }
        return TxTemplate.execute(new TxCallbackReturn<T>() {
            @Override
            public T doInTx(DbManager db) {
                User current = Kernel.safeGet(User.class);
                Session currentSession = Kernel.safeGet(Session.class);

                // When someone other than the target user is already bound, a password is required
                // and checked against the target's login. With no current user, or when the
                // current user is the target, no credentials are checked. Example: a bound user A
                // calling with user B and an empty password gets an IllegalStateException.
                if (Is.empty(password) && current != null && !current.equals(user)) {
                    throw new IllegalStateException("Impersonating a user while already logged on is not allowed ");
                } else if (current != null && !current.equals(user)) {
                    Kernel.get(AuthenticationService.class).checkCredentials(user.getLogin(), password).maybeThrowError();
                }
                Binder b1 = null, b2 = null;
                try {
                    b1 = Kernel.bind(User.class).toThreadLocal(user);
                    MDC.put("user", user.getName());
                    // Login goes through the Repository registered with the Kernel rather than
                    // this instance directly, so the session is created as for any caller of
                    // login(User).
                    Session session = Kernel.get(Repository.class).login(user);
                    b2 = Kernel.bind(Session.class).toThreadLocal(session);
                    return handler.apply(session);
                } finally {
                    // The user logging key is removed outright, while the previous user and
                    // session bindings are restored only if they existed.
                    MDC.remove("user");
                    if (b1 != null) {
                        b1.unbind();
                    }
                    if (b2 != null) {
                        b2.unbind();
                    }
                    if (current != null) {
                        Kernel.bind(User.class).toThreadLocal(current);
                    }
                    if (currentSession != null) {
                        Kernel.bind(Session.class).toThreadLocal(currentSession);
                    }
                }
            }
        });
    }

    @Override
    public boolean inMaintenanceMode() {
        // Comparisons are exact and case-sensitive, and a null mode matches neither string, so
        // both checks then report false.
        return "Maintenance".equals(mode);
    }

    @Override
    public boolean inReadOnlyMode() {
        return "Read Only".equals(mode);
    }

    public String getMode() {
        return mode;
    }

    @POST
    @Path("changeMode/{mode}")
    public void setMode(@PathParam("mode") String mode) {
        // The new mode is held only in this field; it is announced on System.modeChanged and
        // audited, and any string is accepted.
        this.mode = mode;
        msg.send("System.modeChanged", mode);
        Kernel.<SystemAuditer>get(SystemAuditer.class).audit(new AuditType("MODE_CHANGED"), "System mode changed to " + mode);
    }

    @Observer(value = {
            "Entity.update", // common notifications
            "Entity.insert",
            "Entity.remove",

            "Document.create",
            "Document.update"}, async = false)
    public void entityUpdate() {
        // Throws for each listed event while the mode is Read Only. The message text comes from
        // read.only.message, falling back to the built-in text.
        if (inReadOnlyMode()) {
            throw new ValidationException(Utils.prop("System is in Read Only mode", "read.only.message"));
        }
    }


    /**
     * once the doc is moved, add the indexes
     */
    @Observer(value = "Document.move", async = false)
    public void documentMoved(DocumentEvent de) {
        DocumentModel model = de.getDoc();

        // add auto-number to fields that don't have them
        List<MetaModelField> fields = model.getDoc().getNode().getMetaModel().getFields();
        for (MetaModelField index : fields) {
            if (!Utils.isEmpty(model.getDoc().getIndexes().get(index.getName()))) {
                continue; // skip existing indexes
            }
            // Only AUTO_NUMBER and UUID fields get generated values; an empty field of any other
            // type stays empty. Auto numbers are drawn using the field's own auto-number id.
            if (index.getIndexType() == IndexType.AUTO_NUMBER) {
                model.metadata().set(index.getName(), autoNumber.getNextAutoNumber(index.getAutoNumberId()));
            } else if (index.getIndexType() == IndexType.UUID) {
                model.metadata().set(index.getName(), Utils.uuid());
            }
        }
    }


    /**
     * Adapts a Handler, which returns nothing and may throw checked exceptions, to the
     * ResponseHandler form by returning null.
     */
    private static class VoidResponseHandler<T> implements ResponseHandler<T, Session> {

        private Handler<Session> handler;

        private VoidResponseHandler(Handler<Session> handler) {
            this.handler = handler;
        }

        @Override
        public T handle(Session s) {
            try {
                handler.handle(s);
                return null;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
