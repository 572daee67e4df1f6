/*
 * Runs stored rules on their schedules on the cluster master. start rebuilds the whole schedule
 * from the ScheduledRule table at startup and whenever a ScheduledRule is created, updated or
 * removed. It stops every previous job first, so an edited rule does not end up scheduled twice.
 * Each job wraps a ScheduleRuleRunner, which opens a task entry, expands the rule's query, and
 * then either hands the whole query to a BulkRule or applies the rule to each matching document.
 * The run endpoint executes one rule at once by id.
 */
package com.dorsatec.jobs;

import com.dorsatec.DocumentModel;
import com.dorsatec.DocumentProcessor;
import com.dorsatec.Session;
import com.dorsatec.SystemProcess;
import com.dorsatec.data.ScheduledRule;
import com.dorsatec.kernel.Cluster;
import com.dorsatec.kernel.Task;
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
import com.dorsatec.rule.BulkRule;
import com.dorsatec.rule.Rule;
import com.dorsatec.rule.RuleManager;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.web.AdminService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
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
@Path("scheduledRule"  )
public class ScheduleRuleService {

    private static final Logger log = LoggerFactory.getLogger( ScheduleRuleService.class );

    @In
    private DbManager db;

    @In
    private Scheduler scheduler;

    @In
    private RuleManager rules;

    @In
    private Cluster cluster;

    /**
     * Jobs from the latest rebuild, kept so that the next rebuild can stop them; guarded by lock.
     */
    private List<ScheduledJob> jobs = new ArrayList<>();

    /**
     * Serialises rebuilds, so two change events cannot interleave stopping and rescheduling.
     */
    private Lock lock = new ReentrantLock();

    @In
    private TaskManager tasks;

    @Start
    @Observer( { "ScheduledRule.create", "ScheduledRule.update", "ScheduledRule.remove"})
    public void start() {

        if ( !cluster.isMaster() ) return;

        lock.lock();

        for (ScheduledJob job : jobs)
            job.stop();

        jobs.clear();

        try {
            TxTemplate.execute((TxCallback) db -> {
                for (ScheduledRule rule : db.list(ScheduledRule.class)) {

                    // Loads the lazy entity and its properties while the transaction is open,
                    // because the runner reads them when the job fires, after this transaction has
                    // closed.
                    Hibernate.initialize( rule);
                    Hibernate.initialize( rule.getProperties() );

                    // The runner is built inside this try, so an exception from building it or
                    // from scheduling it is logged and only that rule is skipped.
                    try {
                        jobs.add(scheduler.schedule(new ScheduleRuleRunner(rule), rule.getSchedule()));
                    } catch (Exception e) {
                        log.warn("Cannot create schedule rule for " + rule, e);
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
        // Calls run directly within the request, with no master check.
        TxTemplate.execute((TxCallback) db -> {
            new ScheduleRuleRunner( db.load(ScheduledRule.class, id)).run();
        });
    }

    private class ScheduleRuleRunner extends SystemProcess {

        private ScheduledRule rule;

        private Rule instance;

        private ScheduleRuleRunner( ScheduledRule rule )
        {
            this.rule = rule;
            this.instance = ScheduleRuleService.this.rules.getRule( rule.getRule(), rule.getProperties() );
        }

        @Override
        public void execute(Session session) {

            Task task = tasks.beginTask( "Scheduled Rule: " + rule.getDescription());
            try {

                // The stored query is expanded on every run, so the same rule can select different
                // documents over time.
                String query = ExpressionUtils.interpolate( rule.getQuery());
                log.debug( "Processing {} -> {}", rule.getDescription(), query );

                // A BulkRule receives the whole query and does its own selection, so the
                // per-document loop and counter are skipped.
                if ( instance instanceof BulkRule ) {
                    ((BulkRule) instance ).execute(session, query);
                    task.success("Completed successfully");
                    return;
                }

                AtomicLong count = new AtomicLong();
                // Session.process returns how many documents it applied the rule to; a failure throws
                session.process(query, (DocumentProcessor) doc -> {
                    // Each document is passed as a Document.create event with scheduled=true, so
                    // rules written for document creation also run here and can use that flag to
                    // tell a scheduled call apart.
                    instance.execute("Document.create", doc, Utils.toMap("scheduled", "true"));
                    task.status( 0, "processed=" + count.incrementAndGet());
                });
                task.success("processed=" + count.get());

            } catch (RuntimeException e)
            {
                // Marks the task failed with the exception's message, then rethrows the exception
                // to the caller.
                task.failure( e.getMessage());
                throw e;
            }
        }

        public void process(DocumentModel doc) {

        }
    }
}
