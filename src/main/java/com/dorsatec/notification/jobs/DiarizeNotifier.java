/*
 * On each scheduled run, and only on the cluster master, finds current allocations on documents
 * with status Diarized whose start date has arrived, then activates the allocated user on each
 * document. The query and the document changes run inside repository.runAsSystem, and the session
 * passed to the handler is used for every document lookup.
 */
package com.dorsatec.notification.jobs;

import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.kernel.Cluster;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.notification.NotificationService;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Handler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(role = "notification-jobs")
public class DiarizeNotifier {

    private static final Logger log = LoggerFactory.getLogger(DiarizeNotifier.class);

    @In
    private DbManager db;

    @In
    protected NotificationService notification;

    @In
    private Cluster cluster;
    
    @In
    private Repository repository;

    /**
     * The interval comes from scheduled.notification.interval and defaults to 1800; synchronized
     * stops two runs on this instance from overlapping.
     */
    @Schedule("${scheduled.notification.interval?1800}")
    public synchronized void execute() {
        // Non-master nodes return at once, so in a cluster only one node activates parties.
        if(!cluster.isMaster()) {
            return;
        }
        repository.runAsSystem(new Handler<Session>() {
            @Override
            public void handle(Session session) {
                List<DocumentAllocation> allocations = db.query(DocumentAllocation.class, "SELECT da FROM DocumentAllocation da " +
                        "WHERE da.current = true " +
                        " AND da.document.status = 'Diarized' AND da.startDate <= :date ", "date", DateUtils.now());
        
                for(DocumentAllocation r : allocations) {
                    // The allocation row supplies only the document id and the user; the document
                    // itself is loaded through the system session before its parties are changed.
                    DocumentModel model = session.getDocument(r.getDocument().getDocId());
                    model.parties().activate(r.getUser());
                }
            }
        });
        
    }

    public String toString() {
        return "DiarizeNotifier";
    }

}
