/*
 * Stores one user's out-of-office state as entries in the user's properties map plus the User's
 * outOfOffice date. enable validates and saves the settings, then sends User.outOfOffice; disable
 * sends User.outOfOfficeReturn before clearing them, so observers can still read the delegate.
 * getDelegate resolves the stored delegate, and getDelegatesFor finds the users whose stored
 * delegate is this user's name.
 */
package com.dorsatec.party;

import com.dorsatec.SystemAuditer;
import com.dorsatec.data.AuditType;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class OutOfOfficeImpl implements OutOfOffice {

    @In
    private SystemAuditer auditer;

    @In
    private MessageBus msg;

    private User user;

    @In
    private DbManager db;

    public OutOfOfficeImpl(User user) {
        this.user = user;
        Kernel.extend(this);
    }

    @Override
    public User getDelegate() {
        // With no delegate stored, null is returned instead of a lookup.
        if (Is.empty((String)user.getProperties().get("out_of_office_delegate"))) {
            return null;
        }
        return db.resolve(User.class, user.getProperties().get("out_of_office_delegate"));
    }

    @Override
    public List<User> getDelegatesFor() {
        List<User> users = new ArrayList<>();
        // Finds rows whose delegate property equals this user's name.
        db.querySql("SELECT userId FROM user_properties WHERE property = ? AND value = ?",
                    "out_of_office_delegate",user.getName())
            .forEach(row -> {
                // The userId column is read through toString and parsed as an Integer.
                User delegate = db.find(User.class, Integer.valueOf(row.get("userId").toString()));
                users.add(delegate);
            });
        return users;
    }

    @Override
    public void enable(Date from, Date date, String reason, String delegate) {
        ValidationUtils.notNull(date,"Must specify a date");
        // Only the end date must lie in the future; from is optional and is not compared with it.
        if(date.before(DateUtils.now())) {
            throw new ValidationException("Must specify a date in the future");
        }
        if (from != null) {
            user.getProperties().put("out_of_office_from",DateUtils.getDateTime(from));
        }
        // Reason and delegate are stored even when null.
        user.getProperties().put("out_of_office_reason",reason);
        user.getProperties().put("out_of_office_delegate",delegate);
        user.setOutOfOffice(date);
        auditer.audit(new AuditType("OUT OF OFFICE"),user,"Until: " + DateUtils.getDateTime(date));
        db.getDao(User.class).update(user);
        // The message is sent after saving, so observers see the stored delegate.
        msg.send("User.outOfOffice",user);
        
    }

    @Override
    public void disable() {
        // Sent before the properties are cleared, while the delegate is still set, so observers
        // can still find it.
        msg.send("User.outOfOfficeReturn",user);
        // out_of_office_until is cleared as well, though enable does not set it.
        Arrays.asList("out_of_office_from","out_of_office_reason","out_of_office_until",
               "out_of_office_delegate").forEach(it -> {
                   String s = user.getProperties().remove(it);
               });
        user.setOutOfOffice(null);
        db.update(user);
        auditer.audit(new AuditType("OUT OF OFFICE RETURN"),user,"");
    }
}
