/*
 * Records entity changes, user lifecycle events, login attempts and executed actions to the
 * system.log logger and as SystemAudit rows. start() fixes the set of audited @Audit entity names
 * and loads the action.log.* levels; propertyChanged replaces those levels wholesale when
 * properties reload. Entity messages carry user and date in headers and reach audit(type, entity,
 * user, date), which drops entity types not in the set, while the other audit overloads always
 * log. Each record goes to the file log when its type's level is enabled and to the database
 * through TxTemplate. A missing hostname is filled in later by resolveHostname via an
 * Audit-Hostname.resolve message.
 */
package com.dorsatec;

import com.dorsatec.action.ActionLevel;
import com.dorsatec.data.Audit;
import com.dorsatec.data.AuditType;
import com.dorsatec.data.SystemAudit;
import com.dorsatec.data.party.User;
import com.dorsatec.jobs.DnsLookupCache;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.di.PropertyChangeListener;
import com.dorsatec.kernel.di.PropertyMappingService;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.http.HttpUtils;
import com.dorsatec.web.ActionWrapper;
import com.dorsatec.web.ParamMap;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a class that is instantiated when the Kernel is started. It exposes
 * @Observer methods to listen for messages.
 * 
 * In this case it will listen for any Create, Update, Delete events for any
 * entity tagged with @Audit and log it to the "system.log" logger and to the
 * database.
 * 
 * It will also audit certain user actions such as password reset and
 * activation.
 * 
 * The audit() methods are public and can be called by any class to log
 * anything generically.
 * 
 * This class also handles logging of the Actions that have been executed. The
 * levels (types) of actions and the detail in which they are logged are
 * configured based on the System Property action.log.*
 */
@Service
@AutoStart(role = "papertrail")
public class SystemAuditer implements PropertyChangeListener {
	@In
	private DnsLookupCache dns;

	/**
	 * Named logger shared by audit records and action lines, separate from the class loggers used
	 * in start().
	 */
	private Logger log = LoggerFactory.getLogger("system.log");

	@Property("disabled.entity.audits")
	private String disabledEntityAudits = "";

	/**
	 * Looked up by lowercase ActionLevel name, e.g. read; values are modes such as full, basic or
	 * full+db, read by log().
	 */
	private Map<String, String> logLevels = new ConcurrentHashMap<String, String>();

	/**
	 * Filled only in start(); holds the simple class names that audit(type, entity, user, date)
	 * accepts.
	 */
	private Set<String> entitiesSet = new HashSet<String>();

	private Map<String, String> purgeAges = new HashMap<String, String>();

	@In
	private PropertyMappingService service;

	@In
	private DbManager db;

	@Start
	public void start() {
		for (Class clazz : Kernel.instance().usesAnnotation(Audit.class)) {
			if (disabledEntityAudits == null || !disabledEntityAudits.contains(clazz.getSimpleName())) {
				LoggerFactory.getLogger(SystemAuditer.class).debug("Auditing {}", clazz);
				entitiesSet.add(clazz.getSimpleName());
			} else {
				LoggerFactory.getLogger(SystemAuditer.class).info("Not auditing {}", clazz);
			}
		}

		// Load the action log levels
		logLevels.putAll(Utils.subMap("action.log.", System.getProperties()));

		// Registers this as listener for these five keys; propertyChanged rereads every
		// action.log.* value, not just the changed one.
		service.mapProperty("action.log.admin", this);
		service.mapProperty("action.log.read", this);
		service.mapProperty("action.log.update", this);
		service.mapProperty("action.log.update_metadata", this);
		service.mapProperty("action.log.delete", this);
	}

	@Override
	@Observer("Properties.loaded")
	public Object propertyChanged(String value) {
		// A complete new map is built and then swapped in, rather than clearing and refilling the
		// live map that log() reads.
		Map<String, String> logLevels = new ConcurrentHashMap<String, String>();
		logLevels.putAll(Utils.subMap("action.log.", System.getProperties()));
		this.logLevels = logLevels;
		return value;
	}

	private User system;

	/**
	 * Fetched from Repository on first use and cached; it stands in whenever no user is supplied.
	 */
	private User getSystemUser() {
		if (system == null)
			system = Kernel.get(Repository.class).getSystemUser();
		return system;
	}

	/**
	 * Uses the current User from the Kernel, and the system user when none is bound.
	 */
	public void audit(AuditType type, Object entity, String desc) {
		audit(type, entity, desc, Kernel.safeGet(User.class));
	}

	public void audit(AuditType type, Object entity, String desc, User user) {
		if (user == null)
			user = getSystemUser();

		LogMessage msg = new LogMessage();
		msg.date = DateUtils.now();
		msg.userId = user.getUserId();
		msg.userName = user.getName();
		msg.description = desc;
		msg.type = type;
		// A null entity leaves entity and entityId null; Hibernate.getClass unwraps a proxy so the
		// real class name is recorded.
		if (entity != null) {
			String name = Hibernate.getClass(entity).getSimpleName();
			msg.entity = name;
			if (entity instanceof Identifiable)
				msg.entityId = ((Identifiable) entity).getId().toString();
		}

		logToFile(msg);
		logToDb(msg);
	}

	public void audit(AuditType type, String desc) {
		audit(type, null, desc);
	}

	/**
	 * Only this overload filters by entitiesSet; its description is the entity's toString.
	 */
	public void audit(AuditType type, Object entity, User user, Date date) {
		String name = Hibernate.getClass(entity).getSimpleName();
		if (!entitiesSet.contains(name))
			return;

		LogMessage msg = new LogMessage();
		msg.date = date;
		msg.userId = user.getUserId();
		msg.userName = user.getName();
		msg.entity = name;
		if (entity instanceof Identifiable)
			msg.entityId = ((Identifiable) entity).getId().toString();
		msg.description = entity.toString();
		msg.type = type;

		logToFile(msg);
		logToDb(msg);
	}

	/**
	 * Needs a User in the Kernel; the user observers below use it.
	 */
	public void audit(AuditType type, Object entity) {
		audit(type, entity, Kernel.get(User.class), DateUtils.now());
	}

	@Observer(value = "Entity.remove (LOCAL)", unwrap = false, async = false)
	public void delete(Message msg) {
		audit(AuditType.DELETE, msg);
	}

	@Observer(value = "Entity.update (LOCAL)", unwrap = false, async = false)
	public void update(Message msg) {
		audit(AuditType.UPDATE, msg);
	}

	@Observer(value = "Entity.insert (LOCAL)", unwrap = false, async = false)
	public void create(Message msg) {
		audit(AuditType.CREATE, msg);
	}

	/**
	 * Messages without a user header or a value are skipped, so such changes are not audited.
	 */
	private void audit(AuditType type, Message msg) {
		User user = (User) msg.getHeaders().get("user");
		Date date = (Date) msg.getHeaders().get("date");
		if (user != null && msg.getValue() != null) {
			audit(type, msg.getValue(), user, date);
		}
	}

	private void logToFile(LogMessage msg) {
		// The AuditType decides both whether the logger is enabled for it and at which level the
		// line is written.
		if (!msg.type.isEnabled(log))
			return;
		msg.type.log(log, "{} - {}", msg.type, msg);
	}

	/**
	 * The remote address and cached hostname are taken from the current HTTP request when one
	 * exists. Descriptions longer than 254 characters are cut to their first 254.
	 */
	private void logToDb(final LogMessage msg) {
		TxTemplate.execute(new TxCallback() {
			@Override
			public void doInTx(DbManager db) {
				SystemAudit audit = new SystemAudit();
				audit.setEntity(msg.entity);
				HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
				if (req != null) {
					audit.setHost(HttpUtils.getRemoteAddress(req));
					audit.setHostname(dns.getHostname(audit.getHost()));
				}
				audit.setEntityId(msg.entityId);
				audit.setAction(msg.type.toString());
				if (msg.description != null && msg.description.length() > 254) {
					audit.setDescription(msg.description.substring(0, 254));
				} else {
					audit.setDescription(msg.description);
				}
				audit.setCreatedDate(msg.date);
				audit.setCreatedBy(new User(msg.userId));
				db.insert(audit);

				/*
				 * If we didn't get a hostname, request resolving it via the
				 * message bus.
				 */
				if (Is.empty(audit.getHostname()) && !Is.empty(audit.getHost()) && dns.isEnabled())
					Kernel.get(MessageBus.class).send("Audit-Hostname.resolve",
							(Serializable) Utils.toMap("host", audit.getHost(), "auditId", audit.getAuditId() + ""));
			}
		});
	}

	/**
	 * A comma-separated docId fans out to one entry per id on a copied map, e.g. docId "4,7" logs
	 * twice with docId 4 and then 7; the caller's map keeps its value.
	 */
	public void log(ActionWrapper action, ParamMap map) {
		if (map.containsKey("docId")) {
			HashMap copy = new HashMap(map);
			for (String doc : map.get("docId").toString().split(",")) {
				copy.put("docId", doc);
				log(action.getAction().level(), action.getName(), copy);
			}
		} else {
			log(action.getAction().level(), action.getName(), map);
		}
	}

	/**
	 * Nothing is logged when the level has no mode or the mode starts with neither full nor basic.
	 * full writes the whole map; basic writes docId, node/filename, file.filename and path. A mode
	 * ending in +db also stores a row typed with the upper-cased action name, so view with
	 * basic+db gives type VIEW.
	 */
	public void log(ActionLevel level, String name, Map map) {
		String mode = logLevels.get(level.name().toLowerCase());
		String msg = name + ": ";
		if (mode == null) {
			return;
		} else if (mode.startsWith("full")) {
			msg += map.toString();
		} else if (mode.startsWith("basic")) {
			msg += Utils.safeToString(map.get("docId")) + " ";
			msg += Utils.safeToString(map.get("node")) + "/";
			msg += Utils.safeToString(map.get("filename")) + " ";
			msg += Utils.safeToString(map.get("file.filename")) + " ";
			msg += Utils.safeToString(map.get("path"));
		} else {
			return;
		}
		log.info(msg);
		if (mode.endsWith("+db")) {
			LogMessage log = new LogMessage();
			// A non-empty docId marks the row as a Document; its description is the full map in
			// full modes, else only the path.
			log.entityId = Utils.safeToString(map.get("docId"));
			if (!Utils.isEmpty(log.entityId)) {
				log.entity = "Document";
			}
			log.description = mode.startsWith("full") ? map.toString() : Utils.safeToString(map.get("path"));
			log.type = new AuditType(name.toUpperCase());
			log.userId = Kernel.get(User.class).getUserId();
			log.date = DateUtils.now();
			logToDb(log);
		}
	}

	/**
	 * Handles the deferred lookup sent by logToDb: resolves the host first, then stores the name
	 * only if the audit row still exists.
	 */
	@Observer("Audit-Hostname.resolve")
	public void resolveHostname(final Map<String, String> map) {
		final String hostname = dns.resolve(map.get("host"));
		TxTemplate.execute(new TxCallback() {
			@Override
			public void doInTx(DbManager db) {
				SystemAudit audit = db.load(SystemAudit.class, Long.valueOf(map.get("auditId")));
				if (audit != null) {
					audit.setHostname(hostname);
					db.update(audit);
				}
			}
		});
	}

	/**
	 * toString gives Entity[id]: description, or just the description when it equals Entity[id]
	 * ignoring case, e.g. entity User, id 5, description "user[5]" yields "user[5]".
	 */
	public static class LogMessage {
		public AuditType type;
		public String entity;
		public String entityId;
		public String description;
		private Date date;
		private int userId;
		private String userName;

		public String toString() {
			String desc = this.entity + "[" + this.entityId + "]";
			if (description.equalsIgnoreCase(desc))
				return description;
			else
				return desc + ": " + description;
		}
	}

	private static class Document implements Identifiable {
		private Document(String id, String text) {
			this.id = id;
			this.text = text;
		}

		String id;
		String text;

		public String toString() {
			return text;
		}

		public String getId() {
			return id;
		}
	}

	@Observer(value = "User.activate", async = false)
	public void userActivated(User user) {
		audit(new AuditType("ACTIVATED"), user);
	}

	@Observer(value = "User.deactivate", async = false)
	public void userDeactivated(User user) {
		audit(new AuditType("DEACTIVATED"), user);
	}

	@Observer(value = "User.resetPassword", async = false)
	public void userPasswordReset(User user) {
		audit(new AuditType("PASSWORD RESET"), user);
	}

	@Observer(value = "Login.attempt", unwrap = false, async = false)
	public void loginAttempt(Message<String> msg) {
		// Always recorded as the system user, with the message value after "using" in the
		// description.
		audit(new AuditType("LOGIN ATTEMPT"), null, "using " + msg.getValue(), getSystemUser());
	}

	/**
	 * Logged as a READ action named view, so it follows the action.log.read mode.
	 */
	@Observer(value = "Document.view", async = false)
	public void viewDocument(DocumentEvent e) {
		log(ActionLevel.READ, "view", e.getProperties());
	}
}
