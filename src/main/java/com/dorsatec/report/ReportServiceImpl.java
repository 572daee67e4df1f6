/*
 * Dispatches report runs to an engine chosen by report type and keeps every ReportSchedule
 * registered with the scheduler. A scheduled run either mails the result straight to addresses, or
 * resolves parties, mails contacts, and imports the file as a document shared with users and
 * groups. The engine map, job list and schedule-to-task map are shared by all methods. They are
 * rebuilt at start and on each report or schedule change event, and runScheduledReport reads the
 * tasks built there.
 */
package com.dorsatec.report;

import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.SystemProcess;
import com.dorsatec.data.Report;
import com.dorsatec.data.ReportSchedule;
import com.dorsatec.data.ReportType;
import com.dorsatec.data.party.Contact;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.User;
import com.dorsatec.index.QueryService;
import com.dorsatec.kernel.Cluster;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.Task;
import com.dorsatec.kernel.TaskManager;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.schedule.ScheduledJob;
import com.dorsatec.kernel.schedule.Scheduler;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.notification.EmailNotifier;
import com.dorsatec.resolvers.PartyResolver;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(role = "reports")
public class ReportServiceImpl implements ReportService {

	private static final Logger log = LoggerFactory.getLogger(ReportServiceImpl.class);
	
	@In
	private Scheduler scheduler;

	@In
	private EmailNotifier notifier;

	@In
	private DbManager db;

	@In
	private PartyResolver partyResolver;
	
	@In
	private Repository repo;
	
	@In
	private QueryService query;

	@In
	private Cluster cluster;
	
	/**
	 * Jobs are kept only so the next rebuild can stop them.
	 */
	private List<ScheduledJob> jobs = Collections.synchronizedList(new ArrayList<ScheduledJob>());
	private Map<ReportType, ReportEngine> engines = new ConcurrentHashMap<ReportType, ReportEngine>();
	/**
	 * Lookups here depend on ReportSchedule equality, and hold only schedules that got a task on
	 * this node.
	 */
	private Map<ReportSchedule, Runnable> scheduledReports = new ConcurrentHashMap<ReportSchedule, Runnable>();

	/**
	 * Also re-run on any ReportSchedule change, and when a Report changes or is removed (the
	 * schedules hold their report, and go with it): all jobs are stopped and every schedule is
	 * scheduled again.
	 */
	@Observer({ "ReportSchedule.create", "ReportSchedule.update", "ReportSchedule.remove", "Report.update", "Report.remove" })
	@Start
	public void initializeScheduledReports() {
		// Engines are registered on every rebuild; put simply replaces the entry for the same
		// type.
		engines.put(ReportType.BIRT, Kernel.get(BirtReportEngine.class));
		engines.put(ReportType.ADVANCED_SEARCH, Kernel.get(AdvancedSearchReportEngine.class));
		engines.put(ReportType.SCRIPTED, Kernel.get(ScriptedReportEngine.class));
		engines.put(ReportType.HTML, new HtmlReportEngine());

		// Old jobs are stopped before the lists are cleared, otherwise each change event would
		// leave the previous jobs running beside the new ones.
		for (ScheduledJob job : jobs) {
			job.stop();
		}

		jobs.clear();
		scheduledReports.clear();

		for (ReportSchedule schedule : db.list(ReportSchedule.class)) {
			Runnable task = null;

			// E-mail-only HTML schedules run on every node; all others only on the master
			if (schedule.getReport().getReportType() == ReportType.HTML && schedule.getNode() == null && onlyEmail(schedule)) {
				task = new EmailOnlyReportSchedule(schedule);
			} else if (cluster.isMaster()) {
				task = new ScheduledReport(schedule);
			}

			// A non-master node builds no task for other schedules, so those schedules are neither
			// scheduled nor runnable there.
			if (task != null) {
				ScheduledJob job = scheduler.schedule(task, schedule.getSchedule());
				this.jobs.add(job);
				scheduledReports.put(schedule, task);
			}
		}
	}

	private boolean onlyEmail(ReportSchedule schedule) {
		for (String part : schedule.getParties().split(",|;")) {
			if (!Utils.validateEmail(part))
				return false;
		}
		return true;
	}

	/**
	 * Runs as a plain Runnable with no session, since it only mails and never imports a document.
	 */
	public class EmailOnlyReportSchedule implements Runnable {

		private ReportSchedule schedule;
		private Report report;

		public EmailOnlyReportSchedule(ReportSchedule schedule) {
			this.schedule = schedule;
			this.report = schedule.getReport();
		}

		@Override
		public void run() {
			final Task task = Kernel.get(TaskManager.class).beginTask(report.getName());

			try {
				// Engines get an empty parameter map; a null file counts as an empty report and
				// ends in success with nothing sent.
				FileObject fo = engines.get(report.getReportType()).saveReport(report, new HashMap());
				if (fo == null) {
					task.success("");
					log.debug("Empty report generated {}", report);
				} else {
					EmailDTO email = initialize(report, fo);

					List<Party> parties = new ArrayList<Party>();
					// Each part is used directly as a recipient address, with no party resolution.
					for (String part : schedule.getParties().split(",|;")) {
						email.addTo(part);
					}

					notifier.queue(email);
					task.success("Report generated successfully");
				}
			} catch (RuntimeException e) {
				// The failure is recorded on the task, then rethrown so the caller still sees the
				// exception.
				task.failure(e.getMessage());
				throw e;
			}
		}

	}

	/**
	 * Unlike the e-mail-only task, this one receives a Session, which the import step needs to
	 * create the document.
	 */
	public class ScheduledReport extends SystemProcess {

		private Report report;
		private ReportSchedule schedule;

		private ScheduledReport(ReportSchedule schedule) {
			this.schedule = schedule;
			this.report = schedule.getReport();
		}

		@Override
		public void execute(Session s) {
			final Task task = Kernel.get(TaskManager.class).beginTask(report.getName());

			try {
				FileObject fo = engines.get(report.getReportType()).saveReport(report, new HashMap());
				if (fo == null) {
					task.success("");
					log.debug("Empty report generated {}", report);
				} else {
					EmailDTO email = null;
					
					final List<Party> parties = new ArrayList<Party>();
					for (String part : schedule.getParties().split(",|;")) {
						// Each part may resolve to several parties. Users and groups are collected
						// for sharing, contacts add their address to one shared e-mail that is
						// created only when the first contact appears, and other party types are
						// ignored.
						for (Party party : partyResolver.resolveParties(part)) {
							log.debug("Sending scheduled report {} to {}", report.getName(), party);
							
							if (party instanceof User) {
								parties.add(party);
							} else if (party instanceof Contact) {
								if (email == null)
									email = initialize(report, fo);
								email.addTo(((Contact)party).getEmail());
							} else if (party instanceof Group) {
								parties.add(party);
							}
						}
					}
					
					if (email != null)
						notifier.queue(email);
					
					// Import happens when there are users or groups to share with, or when no one
					// was collected but a target node is set; with neither, nothing is imported.
					if (parties.isEmpty() && schedule.getNode() != null) {
						importReport(s, schedule, fo);
					} else if (!parties.isEmpty()) {
						final DocumentModel doc = importReport(s, schedule, fo);
						doc.parties().add(parties);
					}
					task.success("Report generated successfully");
				}
			} catch (RuntimeException e) {
				task.failure(e.getMessage());
				throw e;
			}
		}
	}

	/**
	 * A file named like "Weekly.html" becomes the HTML body; any other file is attached.
	 */
	private EmailDTO initialize(Report report, FileObject file) {
		EmailDTO email = new EmailDTO();
		email.setSubject("New Report: " + report.getName());

		if (file.getName().toLowerCase().endsWith(".html")) {
			email.setHtmlBody(file.getString());
		} else {
			email.attach(file);
		}

		return email;
	}
	
	@Override
	public String runReport(Report report, Map params) {
		return engines.get(report.getReportType()).runReport(report, params);
	}
	
	@Override
	public FileObject saveReport(Report report, Map params) {
		return engines.get(report.getReportType()).saveReport(report, params);
	}
	
	@Override
	public void runScheduledReport(ReportSchedule reportSchedule) {
		// Only schedules that the last rebuild gave a task on this node are known; others raise an
		// Error.
		if (!scheduledReports.containsKey(reportSchedule)) {
			log.error("Unknown report schedule: {}", reportSchedule);
			throw new Error("Report schedule not found");
		} 
		
		// The stored task's run is called directly here, outside the scheduler's timing.
		scheduledReports.get(reportSchedule).run();
	}
	
	private DocumentModel importReport(Session session, ReportSchedule report, FileObject file) {
		// Without a node the report goes under the fixed "System/Generated Reports" path;
		// otherwise the node id is used.
		final Object node = (report.getNode() == null) ? "System/Generated Reports" : report.getNodeId();

		return session
				.createDocument(node, file.getFilename(), file.getInputStream());
	}
}
