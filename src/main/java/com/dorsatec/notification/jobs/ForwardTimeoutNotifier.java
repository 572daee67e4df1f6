/*
 * On each scheduled run on the cluster master, finds current allocations that are past their
 * expire date, are still unread and were made by someone other than the recipient, then applies
 * the timeout rule to each. Allocations on a route position follow that position's escalation
 * settings. Other allocations follow their expire action, which either returns the document to the
 * sender or only notifies the sender. The expire date and action are then cleared and the document
 * saved, so a handled allocation is not selected by later runs.
 */
package com.dorsatec.notification.jobs;

import com.dorsatec.AllocationManager;
import com.dorsatec.AllocationOptions;
import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.party.RoutePosition;
import com.dorsatec.kernel.Cluster;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.notification.NotificationDTO;
import com.dorsatec.notification.NotificationService;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Handler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(role = "notification-jobs")
public class ForwardTimeoutNotifier {

    private Logger log = LoggerFactory.getLogger(ForwardTimeoutNotifier.class);

    @In
    private DbManager db;

    @In
    protected NotificationService notification;
    
    @In
    private AllocationManager allocationManager;

    @In
    private Cluster cluster;
    
    @In
    private Repository repository;

    /**
     * The interval comes from scheduled.notification.interval and defaults to 300; synchronized
     * keeps runs on this instance from overlapping.
     */
    @Schedule("${scheduled.notification.interval?300}")
    public synchronized void execute() {
        if (!cluster.isMaster()) {
            return;
        }
        repository.runAsSystem(new Handler<Session>() {
            @Override
            public void handle(Session session) {
                // The createdBy != user condition leaves out allocations that users made to
                // themselves, which have no separate sender to return to or notify.
                List<DocumentAllocation> allocs = db.query(DocumentAllocation.class, "SELECT da FROM DocumentAllocation da WHERE da.current = true AND da.expireDate <= :date and da.isRead = false and da.createdBy != da.user",
                        "date", DateUtils.now());
        
                for(DocumentAllocation alloc : allocs) {
                    DocumentModel model = session.getDocument(alloc.getDocId());
                    // The queried row supplies the document id and the user. The route position is
                    // read from the allocation found in the loaded model, and that allocation's
                    // expiry is cleared, so those changes are written by model.save().
                    DocumentAllocation allocation = model.parties().getAllocationForUser(alloc.getUser());
                    try {
                        if(allocation.getRoutePosition() != null) {
                            handleRoutePositionTimeout(alloc, model, allocation);
                        }
                        else if("returnToSender".equals(alloc.getExpireAction())) {
                            handleReturnToSenderTimeout(alloc, model);
                        }
                        else if("notification".equals(alloc.getExpireAction())) {
                            sendTimeoutNotification(alloc, model);
                        }
                        else {
                            log.warn("Unknown expire action " + alloc.getExpireAction() + " for " + alloc);
                        }
                    }
                    catch (AccessDeniedException e) {
                        log.warn("Could not escalate document in route position due to permissions " + alloc.getDocId() + " -> " + e.getMessage());
                    }
                    allocation.setExpireDate(null);
                    allocation.setExpireAction(null);
                    model.save();
                }
            }
        });
        
    }

    private void sendTimeoutNotification(DocumentAllocation alloc, DocumentModel model) {
        notification.notify(alloc.getCreatedBy(), NotificationDTO.getDto(alloc, model), "allocation-timeout-email.ftl");
    }

    /**
     * Removes the recipient and, only when the sender is not already a party, re-adds the sender
     * with an instruction naming the recipient. The sender is notified in both cases.
     */
    private void handleReturnToSenderTimeout(DocumentAllocation alloc, DocumentModel model) {
        model.parties().remove(alloc.getUser());
        if (!model.parties().contains(alloc.getCreatedBy())) {
            model.parties().add(alloc.getCreatedBy(), new AllocationOptions().instruction("Returned from " + alloc.getUser().getName() + " unread"));
            model.audits().add("ALLOCATED", "Returned to " + alloc.getCreatedBy().getName() + " unread");
        }
        sendTimeoutNotification(alloc, model);
    }

    /**
     * Escalation options are checked in a fixed order: an explicit escalateTo user, the next route
     * step, the allocation's sender, then the route creator. Only the first option that applies is
     * used; if none applies, the parties stay unchanged.
     */
    private void handleRoutePositionTimeout(DocumentAllocation alloc, DocumentModel model,
            DocumentAllocation allocation) {
        RoutePosition pos = allocation.getRoutePosition();
        if(pos.getEscalateTo() != null) {
            model.parties().remove(alloc.getUser());
            model.parties().add(pos.getEscalateTo());
            model.audits().add("ALLOCATED", "Escalated to " + pos.getEscalateTo().getName() + " due to route timeout");
        }
        else if(pos.isEscalateNext()) {
            allocationManager.advanceRoute(model, alloc.getUser());
            model.audits().add("ALLOCATED", "Automatically advanced route due to timeout");
        }
        else if(pos.isEscalatePrev()) {
            model.parties().remove(alloc.getUser());
            model.parties().add(alloc.getCreatedBy());
            model.audits().add("ALLOCATED", "Returned to " + alloc.getCreatedBy().getName() + " due to route timeout");
        }
        else if(pos.isEscalateFirst()) {
            model.parties().remove(alloc.getUser());
            model.parties().add(alloc.getRouteCreatedBy());
            model.audits().add("ALLOCATED", "Returned to " + alloc.getRouteCreatedBy().getName() + " due to route timeout");
        }
        // getSendNotification returns a Boolean that may be null, and null counts as false.
        if(pos.getSendNotification() != null && pos.getSendNotification()) {
            sendTimeoutNotification(alloc, model);
        }
    }

    public String toString() {
        return "ForwardTimeoutNotifier";
    }

}
