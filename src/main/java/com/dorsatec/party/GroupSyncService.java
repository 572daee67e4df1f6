/*
 * Copies group membership and user fields from an outside source onto stored users: LDAP when
 * ldap.sync.groups is on, otherwise the configured data source. sync() runs on the
 * group.sync.interval schedule over every user, reports progress on a Task, and returns the
 * non-empty per-user audit lines joined by newlines. The private sync(User) does the per-user work
 * through the UserDao that start() fetches, so start must run before any sync. The same per-user
 * sync also runs for a new user and for a user's delegate when out-of-office starts or ends.
 */
package com.dorsatec.party;

import com.dorsatec.Session;
import com.dorsatec.SystemAuditer;
import com.dorsatec.dao.UserDao;
import com.dorsatec.data.AuditType;
import com.dorsatec.data.StandardIndexes;
import com.dorsatec.data.party.User;
import com.dorsatec.datasource.DataSourceManager;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.Task;
import com.dorsatec.kernel.TaskManager;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.Tx;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.di.PropertyChanged;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.security.ldap.LdapAccount;
import com.dorsatec.security.ldap.LdapService;
import com.dorsatec.utils.BeanUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@AutoStart(role="papertrail")
public class GroupSyncService {

    private static final Logger log = LoggerFactory.getLogger(GroupSyncService.class);
    
    /**
     * Name of the data source queried per user when LDAP sync is off.
     */
    @Property(value="group.sync.ds",label="Group Sync DS",section="Authentication", type="datasource")
    private String ds;
    
    @Property(value="ldap.sync.groups",label="Group Sync",section="LDAP", type="boolean")
    private boolean ldap;
    
    @Property(value="group.sync.interval",label="Group Sync Interval",section="Authentication", defaultValue="0")
    private String interval;
    
    /**
     * When true, membership is replaced to match the source; when false, groups are only added.
     */
    @Property(value="group.sync.removeGroups",label="Group Sync - Remove Groups",section="LDAP", defaultValue="true", type="boolean")
    private boolean removeGroups;
    
    @In
    private DbManager db;
    
    @In
    private DataSourceManager dsManager;
    
    @In
    private GroupService groups;
    
    @In
    private LdapService ldapService;
    
    @In
    private SystemAuditer auditer;
    
    @In
    private TaskManager tasks;
    
    private UserDao dao;
    
    @Start
    @PropertyChanged
    public void start() {
        // Also runs on property changes, so the dao is fetched again after reconfiguration.
        dao = (UserDao) db.getDao(User.class, UserDao.class);
    }
    
    @Schedule("${group.sync.interval?0}")
    public String sync() {
        // With neither source configured the run ends at once, without creating a task.
        if(!ldap && Is.empty(ds)) {
            return "";
        }
        Task task = tasks.beginTask("Group Sync");
        log.info("Synchronzing users / groups from {}",ds);
        StringWriter audits = new StringWriter();
        AtomicInteger total = new AtomicInteger(0);
        AtomicInteger updated = new AtomicInteger(0);
        // Each user's callback is passed through Tx.wrap before being applied.
        db.list(User.class).forEach(Tx.wrap(user -> {
            total.incrementAndGet();
            task.status(1,"");
            String audit = sync(user);
            if(!Is.empty(audit)) {
                updated.incrementAndGet();
                log.info("Updated {}: {}", user, audit);
                // A newline goes only between entries, so the result never starts with a blank
                // line.
                if(audits.toString().length() > 0) {
                    audits.write("\n");
                }
                audits.write(audit);
            }
            // After 10 users with 3 changed this reads "Updated 3/10"; AtomicInteger prints its
            // current value.
            task.status(1, "Updated " + updated + "/" + total);
        }));
        task.success("Updated " + updated + "/" + total);
        return audits.toString().trim();
    }

    
    private String sync(User user) {
        // Later reads use the instance returned by ensureConnected.
        user = db.ensureConnected(user);
        // Only the exact string "true" opts a user out; the empty result means the caller does not
        // count the user as updated.
        if("true".equals(user.getProperties().get("skip_group_sync"))) {
            log.debug("Skipping sync of {}", user);
            return "";
        }
        log.debug("Syncing {}",user);
        Map<String, String> values = new HashMap<>();
        // LDAP is used whenever LDAP sync is on; the first matching
        // account wins.
        if(ldap) {
            // Accounts are looked up by login; only the first one found is used.
            List<LdapAccount> accounts = ldapService.getUsers(user.getLogin());
            if(accounts.isEmpty()) {
                return "";
            }
            values.putAll(accounts.get(0).toMap());
        }
        else {
            if(Is.empty(ds)) {
                return "";
            }
            // Only the first row the data source returns for the user is used; no rows gives an
            // empty map.
            Map vals = dsManager.query(ds, user).stream().findFirst().orElse(new HashMap<>());
            values.putAll(vals);
        }
        log.debug("{} = {}",user,values);
        // With no source values at all, group membership is left untouched too.
        if(values.isEmpty()) {
            return "";
        }
        
        Map existing = BeanUtils.getFields(user);
        // Group text comes from "groups", with "memberOf" passed to Utils.def as the alternative.
        String groups = Utils.def(values.get("groups"), values.get("memberOf"));
        // Group keys and the standard index names are dropped so they are never written onto the
        // user as fields.
        values.remove("groups");
        values.remove("memberOf");
        StandardIndexes.ALL.forEach(values::remove);
        // Iterates a copy because unchanged or null values, and names that are no User field, are
        // removed from the map being read.
        new HashMap<>(values).forEach((k,v) -> {
            // Keeps only real changes: with values {title=Lead, dept=null, color=red}, existing
            // title "Dev" and no color field, only title=Lead remains.
            if(v == null || !existing.containsKey(k) || v.equals(existing.get(k))) {
                values.remove(k);
            }
            
        });
        // Group changes apply even when no field changed, and their message starts the audit text.
        String audit = removeGroups ? dao.modifyGroups(user, groups) : dao.addGroups(user, groups);
        // Fields are loaded, saved and audited only when some changed, e.g. audit "Added: X
        // {title=Lead}"; a group-only change still returns a non-empty audit.
        if(!values.isEmpty()) {
            audit += " " + values.toString();
            BeanUtils.load(user, values);
            dao.update(user);
            auditer.audit(AuditType.UPDATE, user, audit);
        }
        return audit;
    }

    @Observer(value="User.outOfOffice", async=false)
    public void outOfOffice(User user) {
        // The delegate comes from the user's out-of-office settings, and the delegate is synced
        // rather than the user.
        User delegate = Kernel.get(Session.class).getUserModel(user).outOfOffice().getDelegate();
        if(delegate != null) {
            sync(delegate);
        }
    }
    
    @Observer(value="User.outOfOfficeReturn", async=false)
    public void outOfOfficeReturn(User user) {
        User delegate = Kernel.get(Session.class).getUserModel(user).outOfOffice().getDelegate();
        if(delegate != null) {
            sync(delegate);
        }
    }
    
    @Observer(value="User.create", async=false)
    public void newUser(User user) {
        // Uses the same guard as the scheduled run, so user creation with no source configured
        // does nothing.
        if(!ldap && Is.empty(ds)) {
            return;
        }
        sync(user);
    }
    
}
