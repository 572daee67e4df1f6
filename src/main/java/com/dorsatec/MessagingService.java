/*
 * Provides admin HTTP endpoints over the message bus's queues and, at start, adds two health
 * checks. The message health check reads the shared static failed and processed counters on
 * MessageQueue, so its verdict covers all queues together. The second check always reports good,
 * with the bus's own string form as detail. The reprocess and clear endpoints look up one queue by
 * the name in the path and delegate to it, and the queues endpoint wraps every queue in a
 * ListWrapper.
 */
package com.dorsatec;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.dao.ListWrapper;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.MessageQueue;
import com.dorsatec.kernel.messaging.dispatchers.persistence.MessagePersister;
import com.dorsatec.kernel.monitoring.Health;
import com.dorsatec.kernel.monitoring.HealthCheck;
import com.dorsatec.kernel.monitoring.HealthService;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.Private;
import com.dorsatec.utils.Utils;
import com.dorsatec.web.AdminService;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * Service for interacting with the messaging queues
 */
@Path("messaging")
@AdminService
@Service
@Private
@AutoStart(role = "papertrail")
public class MessagingService {

    @In private MessagePersister persister;
    @In private MessageBus msg;
    @In(nullable = true) private HealthService health;

    @Start
    public void start() {
        // The service is looked up here rather than taken from the injected field; when none is
        // registered, no check is added.
        HealthService health = Kernel.safeGet(HealthService.class);
        if (health != null) {
            health.addHealthCheck(new HealthCheck() {
                @Override
                public Health check() {
                    return getHealth();
                }
            });
            health.addHealthCheck(new HealthCheck() {
                @Override
                public Health check() {
                    // This check never reports anything but good; only its detail text changes.
                    return Health.good("Events", msg.toString());
                }
            });
        }
    }

    private Health getHealth() {
        String detail = "";
        int failed = MessageQueue._failed.getCurrent();
        int processed = MessageQueue._processed.getCurrent();
        // Integer division of failed by processed: 3 failed over 10 processed gives 0, and 25 over
        // 10 gives 2. Zero processed yields 0 instead of dividing by zero.
        int rate = processed == 0 ? 0 : failed / processed; // doing it this way will round down

        if (failed > 0) {
            detail += "err=" + MessageQueue._failed.toString() + " (" + rate + "%), ";
        }
        detail += MessageQueue._processed.toString();

        // Bad needs more failures than messaging.fail.lower (default 5) and fewer processed than
        // failed, e.g. 8 failed over 6 processed. Degraded needs the same floor and a ratio above
        // messaging.fail.threshhold (default 1).
        if (failed > Utils.prop(5, "messaging.fail.lower") && processed < failed) {
            return Health.bad("Msg", detail);
        } else if (failed > Utils.prop(5, "messaging.fail.lower") && rate > Utils.prop(1, "messaging.fail.threshhold")) {
            return Health.degraded("Msg", detail);
        } else {
            return Health.good("Msg", detail);
        }
    }

    @POST
    @Path("reprocess/{queue}")
    public void reprocess(@PathParam("queue")String queue) {
        msg.getQueue(queue).reprocess();
    }

    @POST
    @Path("clear/{queue}")
    public void clear(@PathParam("queue")String queue) {
        msg.getQueue(queue).clear();
    }

    @GET
    @Path("queues")
    @Produces("application/json")
    @Inline(false)
    public ListWrapper<MessageQueue> getQueues() {
        return new ListWrapper<>(msg.getQueues());
    }
}
