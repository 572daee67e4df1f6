/*
 * Keeps a scheduler job for every stored scheduled task assigned to this host's server, and lets
 * an admin run one task at once over HTTP. start rebuilds the whole job list at service start and
 * whenever a task is created, updated or removed, stopping the old jobs first so no task is
 * scheduled twice. Each job wraps its task in a runner process that hands the task's action name
 * and data to the action resource.
 */
package com.dorsatec.jobs;

import com.dorsatec.Session;
import com.dorsatec.SystemProcess;
import com.dorsatec.data.ScheduledTask;
import com.dorsatec.data.Server;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TaskManager;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.schedule.ScheduledJob;
import com.dorsatec.kernel.schedule.Scheduler;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.http.HttpUtils;
import com.dorsatec.web.ActionResource;
import com.dorsatec.web.AdminService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(role = "papertrail")
@AdminService
@Path("scheduledTask")
public class ScheduledTaskService {

    private static final Logger log = LoggerFactory.getLogger( ScheduledTaskService.class );

    @In
    private DbManager db;

    @In
    private Scheduler scheduler;

    @In
    private ActionResource actions;

    /**
     * Jobs currently scheduled for this host, replaced as a whole by each start call while the
     * lock is held.
     */
    private List<ScheduledJob> jobs = new ArrayList<>();

    /**
     * Keeps two overlapping start calls from stopping and refilling the job list at the same time.
     */
    private Lock lock = new ReentrantLock();

    @In
    private TaskManager tasks;

    @Start
    @Observer( { "ScheduledTask.create", "ScheduledTask.update", "ScheduledTask.remove"})
    public void start() {
        // binds this host's Server, which Startup (priority 1) would do only after this service (0) started
        Kernel.get(RegisterServer.class);

        lock.lock();

        for (ScheduledJob job : jobs)
            job.stop();

        jobs.clear();

        try {
            TxTemplate.execute(new TxCallback() {
                @Override
                public void doInTx(DbManager db) {
                    for (ScheduledTask rule : db.list(ScheduledTask.class)) {
                        // Loads the task fully inside the transaction, so the runner can read its
                        // fields when the job fires later.
                        Hibernate.initialize(rule);
                        // Tasks owned by other servers are left for those hosts to schedule.
                        if (Kernel.get(Server.class).equals(rule.getServer())) {
                            // A bad schedule here is logged and skipped so the other tasks still
                            // get scheduled.
                            try {
                                jobs.add(scheduler.schedule(new ScheduledTaskRunner(rule), rule.getSchedule()));
                            }
                            catch (RuntimeException e) {
                                log.error("Could not schedule task: {}", rule, e);
                            }
                        }
                    }
                }
            });
        }
        finally {
            lock.unlock();
        }
    }

    @Path("run/{id}")
    @POST
    public void run( @PathParam("id") int id )
    {
        TxTemplate.execute(new TxCallback() {
            @Override
            public void doInTx(DbManager db) {
                // Builds a runner for the loaded task and runs it directly, without going through
                // the scheduler or the server check.
                new ScheduledTaskRunner( db.load(ScheduledTask.class, id)).run();
            }
        });
    }

    private class ScheduledTaskRunner extends SystemProcess {

        private ScheduledTask task;

        private ScheduledTaskRunner( ScheduledTask task )
        {
            this.task = task;
        }

        @Override
        public void execute( Session session ) {
            log.debug( "Executing scheduled task: {}", task);

            // The task names the action to run, and its stored data is a form-urlencoded string
            // decoded into the action's parameters.
            actions.execute( task.getTask(), HttpUtils.decodeFormUrlEncoded( task.getData() ));
        }
    }
}
