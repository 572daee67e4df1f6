/*
 * Gathers Java Simon counters and stopwatches every minute into per-name SamplesSet series, saves
 * them to monitoring.zip in the working directory and reloads them on start. It also checks stored
 * MonitorNotification thresholds against period totals, sending an email and an audit entry at
 * most once per clear interval. Over REST it serves the series and their names. The shared samples
 * map is keyed by simon name, and each stopwatch is split into ".count" and ".duration" series.
 * recordSamples fills the map, while save, list and the period queries read it.
 */
package com.dorsatec.monitoring;

import com.dorsatec.SystemAuditer;
import com.dorsatec.data.AuditType;
import com.dorsatec.data.MonitorNotification;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.ListWrapper;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.monitoring.Log4jMonitor;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.monitoring.Samples;
import com.dorsatec.kernel.monitoring.SamplesSet;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.notification.EmailNotifier;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.TimePeriod;
import com.dorsatec.utils.Utils;
import com.dorsatec.web.AdminService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.commons.io.FilenameUtils;
import org.javasimon.Counter;
import org.javasimon.Simon;
import org.javasimon.SimonManager;
import org.javasimon.Stopwatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(role = "monitoring")
@Path("monitoring")
@AdminService
public class MonitoringServiceImpl implements MonitoringService {

    /**
     * The logger is named after the MonitoringService interface, not this class.
     */
    private static final Logger log = LoggerFactory.getLogger(MonitoringService.class);
    /**
     * Copy-on-write lists, so checkNotifications can iterate a snapshot while init replaces the
     * contents.
     */
    private List<MonitorNotification> notifications = new CopyOnWriteArrayList<>();
    /**
     * Holds the notifications already sent since the last clear; contains relies on
     * MonitorNotification equality.
     */
    private List<MonitorNotification> triggeredNotifications = new CopyOnWriteArrayList<>();
    /**
     * Keys are simon names, or a stopwatch name plus ".count" or ".duration".
     */
    private Map<String, SamplesSet> samples = new ConcurrentHashMap<>();

    @In
    private EmailNotifier notifier;
    @In
    private DbManager db;
    @In
    private SystemAuditer auditer;
    /**
     * When false, init and recordSamples do nothing, start disables SimonManager and list answers
     * with a message.
     */
    @Property("monitoring.enable")
    private boolean enable = true;
    private Object lock = new Object();

    /**
     * Runs again whenever a MonitorNotification is created, updated or removed, rereading the
     * whole list from the database.
     */
    @Observer({"MonitorNotification.update", "MonitorNotification.create", "MonitorNotification.remove"})
    public void init() {

        if (!enable) {
            return;
        }

        // load monitor notifications
        notifications.clear();
        notifications.addAll(db.list(MonitorNotification.class));

        log.info("Initialized {} notifications", notifications.size());

        // Takes one round of samples straight away instead of waiting for the minute schedule.
        recordSamples();
    }

    @Start
    public void start() {

        if (enable) {
            init();
        } else {
            // Disabling SimonManager stops the simons from collecting while monitoring is off.
            SimonManager.disable();
        }

        // register log appender on the root logger
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // The cast above requires logback as the slf4j binding; the appender is started before
        // being attached to the root logger.
        Log4jMonitor monitor = new Log4jMonitor();
        monitor.setContext(root.getLoggerContext());
        monitor.start();
        root.addAppender(monitor);

        // Load saved samples
        File saved = new File(Utils.workingDir(), "monitoring.zip");
        if (saved.exists()) {
            // Only entries ending in "json" are read, and the base name becomes the key, so
            // "jvm.memory.json" loads as "jvm.memory".
            for (FileObject file : FileUtils.unzip(FileUtils.open(saved))) {
                if (file.getName().endsWith("json")) {
                    log.debug("Loading saved sample: {} ", file);
                    SamplesSet set = (SamplesSet) SerializeUtils.deserialize(SamplesSet.class, file.getString());
                    // put replaces any set of the same name, including one that the recordSamples
                    // call inside init has just created.
                    samples.put(FilenameUtils.getBaseName(file.getName()), set);
                }
            }
        }
    }

    @Stop
    @Schedule("${monitoring.save.interval?1 */4 * * *}")
    public void save() {

        // try to get latest metrics
        recordSamples();

        List<FileObject> list = new ArrayList<>();
        for (String name : samples.keySet()) {
            log.debug("Saving sample: {} ", name);
            // Each set is serialized under name + ".json", the form start reads back.
            list.add(new FileObject(new ByteArrayInputStream(SerializeUtils.serialize(samples.get(name)).getBytes()), name + ".json"));
        }

        File f = new File(Utils.workingDir(), "monitoring.zip");
        try {
            // The whole archive is rewritten each time; a FileNotFoundException is swallowed, so
            // save then returns without writing.
            FileUtils.copy(new FileInputStream(FileUtils.zip(list)), f);
        } catch (FileNotFoundException e) {
        }
    }

    /**
     * Check each notification's event total over its period, send notifications when a threshold is crossed
     */
    @Schedule("${monitoring.notification.interval?0 10 * * Mon-Fri}")
    public void checkNotifications() {

        for (MonitorNotification notification : notifications) {

            log.debug("Checking: {}", notification);

            try {
                long total = getForPeriod(notification.getEvent(), notification.getPeriod());
                log.info(notification.getEvent() + ": " + total + " in " + notification.getPeriod());
                // The lower bound wins: the upper is tested only when the lower does not fire.
                // With lower 10 and upper 100, a total of 5 or 150 sends and 50 does not; a total
                // equal to a bound never sends.
                if (notification.getLowerThreshold() != null && total < notification.getLowerThreshold()) {
                    sendNotification(notification);
                } else if (notification.getUpperThreshold() != null && total > notification.getUpperThreshold()) {
                    sendNotification(notification);
                }
            } catch (Exception e) {
                // A failure is logged and the later notifications are still checked in this run.
                log.warn("Failed to check notification " + notification, e);
            }
        }
    }

    @Override
    public long getForPeriod(String event, String period) {
        Date end = DateUtils.now();
        // Prefixing "-" makes TimePeriod step back from now by the configured period.
        Date start = new TimePeriod("-" + period).addTo(end);

        SamplesSet set = samples.get(event);
        if (set == null) {
            // An event with no samples counts as 0, so any lower threshold above zero fires for
            // it.
            return 0;
        }

        return set.getForPeriod(start.getTime(), end.getTime());
    }

    @Override
    public long getSince(String event, Date since) {
        SamplesSet set = samples.get(event);
        if (set == null) {
            return 0;
        }
        // Returns the set's average, not its total, between since and DateUtils.epoch().
        return set.getAvgForPeriod(since.getTime(), DateUtils.epoch());
    }

    /**
     * Every minute, so each sample covers about one minute of activity.
     */
    @Schedule("* * * * *")
    public void recordSamples() {

        if (!enable) {
            return;
        }

        JVMMonitor.monitor();

        List<String> types = new ArrayList<>(SimonManager.simonNames());
        types.remove(SimonManager.getRootSimon());
        for (String name : types) {

            Simon simon = SimonManager.getSimon(name);

            if (simon instanceof Counter) {
                // A counter is read and then reset, so each sample is the count since the previous
                // run.
                long value = ((Counter) simon).getCounter();

                if (samples.get(name) == null) {
                    // Names in Monitoring.GAUGES are averaged over a period; the rest are summed.
                    if (Monitoring.GAUGES.contains(name)) {
                        samples.put(name, new SamplesSet(SamplesSet.FUNCTION_AVG));
                    } else {
                        samples.put(name, new SamplesSet(SamplesSet.FUNCTION_TOTAL));
                    }
                }

                samples.get(name).getCurrent().add(value);
                simon.reset();
            } else if (simon instanceof Stopwatch) {
                Stopwatch stop = (Stopwatch) simon;
                // Mean time per call in nanoseconds, with a zero-count guard against division by
                // zero; for example, 30,000,000 ns over 3 calls gives 10,000,000 ns.
                long duration = stop.getCounter() == 0 ? 0 : stop.getTotal() / stop.getCounter();
                // Converts to milliseconds, so the example becomes 10.
                duration = duration / 1000000;

                if (samples.get(name + ".count") == null) {
                    samples.put(name + ".count", new SamplesSet(SamplesSet.FUNCTION_TOTAL));
                }
                if (samples.get(name + ".duration") == null) {
                    samples.put(name + ".duration", new SamplesSet(SamplesSet.FUNCTION_AVG));
                }

                // Call counts are summed and durations averaged, matching the functions chosen
                // above.
                samples.get(name + ".count").getCurrent().add(stop.getCounter());
                samples.get(name + ".duration").getCurrent().add(duration);

                simon.reset();
            }
        }
    }

    private void sendNotification(MonitorNotification notification) {

        // Once sent, a notification stays quiet until clearTriggeredNotifications runs, even if
        // later checks still cross its threshold.
        if (triggeredNotifications.contains(notification)) {
            log.trace("Notification already triggered: {}", notification);
            return;
        }

        log.info("Sending notification");

        // Queue the notification email and audit it
        notifier.queue(new EmailDTO().subject(notification.getEmailSubject()).to(notification.getEmailTo()));
        // The audit text records the recipient and subject as "to -> subject".
        auditer.audit(new AuditType("MONITOR"), notification.getEmailTo() + " -> " + notification.getEmailSubject());

        triggeredNotifications.add(notification);
    }

    /**
     * Default cron "0 0 * * *" clears once a day at midnight.
     */
    @Schedule("${monitoring.trigger.clear.interval?0 0 * * *}")
    public void clearTriggeredNotifications() {
        triggeredNotifications.clear();
    }

    @GET
    @Path("list/{name}")
    @Produces("application/json")
    @Inline(false)
    public Object list(@PathParam("name") String name,
                       @QueryParam("range") @DefaultValue("minutes") String range) {

        // Can just return a message if monitoring not enabled
        if (!enable) {
            // Wrapped in a list so the response keeps the same JSON shape as real data.
            return new ListWrapper(Utils.toList("Monitoring not enabled"));
        }

        if (!samples.containsKey(name)) {
            return new ListWrapper(Collections.emptyList());
        }

        List list = new ArrayList<>();
        // ZONE_OFFSET, taken without daylight saving, shifts each timestamp to local time; a +1
        // hour zone adds 3,600,000 ms.
        int offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
        // range picks a resolution inside the set, "minutes" by default.
        for (Samples.Point point : samples.get(name).get(range).getValues()) {
            // Each point becomes a two-element [time, value] pair.
            list.add(Utils.toList(point.getTime() + offset, point.getValue()));
        }

        return list;
    }

    @GET
    @Path("types")
    @Produces("application/json")
    public List<String> types() {
        SimonManager.getRootSimon().getName();
        List<String> list = new ArrayList<>();
        // Stopwatches are expanded into the same two series names that recordSamples creates.
        for (String name : new ArrayList<>(SimonManager.simonNames())) {
            if (SimonManager.getSimon(name) instanceof Stopwatch) {
                list.add(name + ".count");
                list.add(name + ".duration");
            } else {
                list.add(name);
            }
        }

        Collections.sort(list);
        // The root simon's name is dropped after sorting.
        list.remove(SimonManager.getRootSimon().getName());
        return list;
    }
}
