/*
 * Ends and starts users' out-of-office periods. On each scheduled run the master node finds users
 * whose out-of-office end has passed and disables it for each one under the system session.
 * FutureOutOfOffice is the delayed counterpart: TimedEventService creates it when a stored
 * TimedEvent falls due, and it turns out-of-office on from that event's date, using the return
 * date, reason and delegate kept in the user's properties.
 */
package com.dorsatec.jobs;

import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.TimedEventHandler;
import com.dorsatec.data.TimedEvent;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Cluster;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.idl.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoStart(role = "papertrail")
@Service
public class OutOfOfficeJob {

    private static Logger log = LoggerFactory.getLogger(OutOfOfficeJob.class);

    @In
    private DbManager db;

    @In
    private Cluster cluster;

    @In
    private MessageBus msg;

    @In
    private Repository repo;

    /**
     * The interval comes from the out.of.office.job property and is 600 when that property is
     * unset.
     */
    @Schedule( "${out.of.office.job?600}")
    public void run() {
        // Only the master node runs this, so each expired user is disabled once per run across the
        // cluster.
        if ( !cluster.isMaster() ) return;

        repo.runAsSystem( (Handler<Session>) session -> {
            for ( User user : db.query( User.class, "FROM User u WHERE u.outOfOffice < :date", "date", DateUtils.now() ) )
            {
                session.getUserModel( user).outOfOffice().disable();
            }
        });
    }

    public static class FutureOutOfOffice implements TimedEventHandler {

        @Override
        public void handle(Data d) {
            DbManager db = Kernel.get( DbManager.class);
            Repository repo = Kernel.get( Repository.class);

            repo.runAsSystem( session -> {

                User user = db.resolve( User.class, d.get( "userId"));

                // If the user no longer exists the handler returns quietly, and because nothing
                // was thrown TimedEventService still deletes the event.
                if ( user == null ) return;

                // TimedEventService puts the due TimedEvent under this key before it calls handle.
                TimedEvent e = d.get( "timedEvent");
                String reason = (String) user.getProperties().get( "out_of_office_reason");
                String delegate = (String) user.getProperties().get( "out_of_office_delegate");
                String until = (String) user.getProperties().get( "out_of_office_until");

                // An empty until means the return date was cleared after the event was queued, so
                // nothing is enabled.
                if ( Is.empty( until ) )
                {
                    log.debug( "Out of of return date removed {}", e);
                } else {
                    session.getUserModel( user).outOfOffice().enable( e.getDate(), DateUtils.getDateTime( until), reason, delegate);
                }
            });
        }
    }
}
