/*
 * Loads a license string from configuration or the system property table, checks its checksum and
 * host binding, and fills per-user-type seat counts and edition features from it. Startup and
 * property changes run checkLicenseFile, which sets the shared license state and starts a
 * background registration call. Later calls to canAdd, hasFeature and the event observers read
 * that state to gate users, modules and new documents. A daily job recounts documents against the
 * edition's threshold, and a REST endpoint reports usage.
 */
package com.dorsatec.license;

import com.dorsatec.Version;
import com.dorsatec.data.SystemProperty;
import com.dorsatec.data.party.Tenant;
import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserType;
import com.dorsatec.kernel.FatalException;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.di.PropertyChanged;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.http.HttpRequest;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.sql.DataSource;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(priority = 10, role = "papertrail")
@Path("licensing")
public class LicenseServiceImpl implements LicenseService {
	static private final Logger log = LoggerFactory
			.getLogger(LicenseServiceImpl.class);
	@In
	private DbManager db;
	@In
	private DataSource ds;
	/**
	 * Set to true only after a full license load passes the credit check, and read by
	 * licenseCheck.
	 */
	private boolean valid;
	/**
	 * Feature keys parsed from the edition; it is a concurrent set because loadLicense clears and
	 * refills it while other threads may read it.
	 */
	private Set<String> features = Collections
			.newSetFromMap(new ConcurrentHashMap<String, Boolean>(new HashMap<String, Boolean>()));
	private long documentCount;
	private String licenseHost;
	private String edition;
	private String company;
	/**
	 * Written by the daily document check and by the background registration thread, and read when
	 * a document is created.
	 */
	private boolean thresholdReached;
	/**
	 * Seat counts per user type, where the FULL entry is the shared pool that sub-type users draw
	 * credits from.
	 */
	private Map<UserType, Integer> licenses = new ConcurrentHashMap<>();
	@Property("license")
	private String license;

	/**
	 * Expects five '#'-separated fields: host, company, full seat count, edition and checksum; a
	 * missing field or a non-integer count ends in the FatalException from the catch.
	 */
	public static boolean validate(String license) {
		String host = null;
		String ip = null;
		String licenseHost = null;
		String checksum = null;
		String md5 = null;
		try {
			host = Utils.hostname().trim();
			ip = Utils.ip();
			licenseHost = license.split("#")[0].trim();
			String company = license.split("#")[1];
			String edition = license.split("#")[3];
			// The count goes through Integer before hashing, so a field of "010" is hashed as
			// "10".
			int full = Integer.valueOf(license.split("#")[2]);
			checksum = license.split("#")[4];
			md5 = Utils.md5Hash(licenseHost + company + full + edition + "LICENSE_SALT_PLACEHOLDER");
		} catch (Exception e) {
			throw new FatalException("License code does not appear to be valid license string");
		}
		// The checksum field must equal the first 8 hex characters of the MD5 of the joined fields
		// plus the salt.
		if (!checksum.equals(md5.substring(0, 8)))
			throw new FatalException("Invalid License");
		// A host of "*" matches any machine; otherwise the host field must match the hostname or
		// IP, ignoring case.
		if ("*".equals(licenseHost)) {
			log.debug("Matched any hostname");
		} else if (host.equalsIgnoreCase(licenseHost)) {
			log.debug("Matched the hostname");
		} else if (ip.equalsIgnoreCase(licenseHost)) {
			log.debug("Matched the ip");
		} else {
			throw new FatalException("License is only valid for: " + licenseHost + " current host is: " + host);
		}
		return true;
	}

	@Start
	@PropertyChanged
	public void start() {
		checkLicenseFile();
	}

	@Override
	public void licenseCheck() {
		if (!valid)
			throw new FatalException(toString());
	}

	@GET
	@Path("status")
	@Produces("application/json")
	public Map getStatus() {
		User user = Kernel.safeGet(User.class);
		// Counts are shown in thousands with integer division, so 2500 documents report 2, and an
		// unlimited threshold of -1 reports 0.
		Map status = Utils.toMap("edition", "", "users", Utils.toMap("Full", Utils.toMap("licensed", 0, "users", 0)),
				"mobile", true, "documents", documentCount / 1000, "maxDocuments", getDocumentThreshold() / 1000);
		// A tenanted user sees only their tenant's credits and storage, where storage values are
		// scaled from megabytes to bytes.
		if (user != null && user.isTenanted()) {
			Tenant t = db.resolve(Tenant.class, user.getTenant());
			if (t == null)
				return status;
			status.put("users", Utils.toMap("User Credits", Utils.toMap("licensed", t.getMaxUsers(), "users", t.getUsers())));
			status.put("storage",
					Utils.toMap("used", Long.valueOf(t.getStorage()) * 1024 * 1024, "max", Long.valueOf(t.getMaxStorage()) * 1024 * 1024));
			return status;
		}
		status.put("edition", "Modules: " + StringUtils.join(features, ","));
		Map users = new HashMap<UserType, Integer>();
		licenses.entrySet().forEach(it -> {
			users.put(it.getKey(), Utils.toMap("users", getActive(it.getKey()), "licensed", it.getValue()));
		});
		status.put("users", users);
		return status;
	}

	public Double getCredits() {
		List<Object[]> list = db.createCriteria(User.class).add(Restrictions.eq("active", true))
				.setProjection(Projections.projectionList().add(Projections.groupProperty("userType")).add(Projections.rowCount()))
				.list();
		Double credits = 0d;
		for (Object[] type : list) {
			UserType userType = (UserType) type[0];
			if (userType == null || !userType.isSubType())
				continue;
			// Each active sub-type user costs its ratio, so 4 active users at ratio 0.5 use 2.0
			// credits; types that are not sub-types cost nothing here.
			credits += userType.getRatio() * Double.valueOf(type[1].toString());
		}
		return credits;
	}

	public Double getAvailableCredits() {
		return getTotalLicenses() - getCredits();
	}

	public int getTotalLicenses() {
		return licenses.get(UserType.FULL);
	}

	public Integer getLicensed(UserType type) {
		// Sub-types have no pool of their own and report the shared FULL pool.
		if (type.isSubType())
			return licenses.get(UserType.FULL);
		Integer licensed = licenses.get(type);
		return licensed == null ? 0 : licensed;
	}

	public Integer getActive(UserType type) {
		return ((Number) db.createCriteria(User.class).add(Restrictions.eq("active", true)).add(Restrictions.eq("userType", type))
				.setProjection(Projections.rowCount()).uniqueResult()).intValue();
	}

	@Override
	public boolean canAdd(User user) {
		// A sub-type user needs enough spare FULL credits to cover its ratio; other types compare
		// their own licensed count with the current active count.
		if (user.getUserType().isSubType())
			return getAvailableCredits() >= user.getUserType().getRatio();
		return getLicensed(user.getUserType()) >= getActive(user.getUserType());
	}

	@Override
	public boolean canUpdate(User user) {
		// Keeping the same user type never needs a free seat.
		return user.getUserType().equals(user.getOldUserType()) || canAdd(user);
	}

	private void checkLicenseFile() {
		// A value given in configuration takes precedence, and only an empty one falls back to the
		// stored "license" system property.
		if (Utils.isEmpty(license)) {
			SystemProperty prop = db.resolve(SystemProperty.class, "license");
			license = prop == null ? null : prop.getValue();
		}
		// With no license or "trial", one full seat and the trial edition apply; features keep
		// their earlier contents.
		if (Utils.isEmpty(license) || "trial".equals(license)) {
			licenses.clear();
			licenses.put(UserType.FULL, 1);
			edition = "trial";
			company = "";
		} else
			loadLicense();
		// This throws before valid is set to true, so startup fails when more credits are in use
		// than licensed.
		if (getAvailableCredits() < 0) {
			valid = false;
			throw new FatalException("Unlicensed users added");
		}
		checkDocumentThreshold();
		log.info(this.toString());
		valid = true;
		track();
	}

	private void loadLicense() {
		validate(license);
		licenseHost = license.split("#")[0].trim();
		company = license.split("#")[1];
		edition = license.split("#")[3];
		features.clear();
		// The edition field is parsed as a map, and its keys become the feature set.
		Utils.parseMap(edition).keySet().forEach(features::add);
		licenses.clear();
		licenses.put(UserType.FULL, Integer.valueOf(license.split("#")[2]));
		// A feature named after a lowercased user type sets that type's seats; for sub-types the
		// number is added to the FULL pool, so FULL 10 plus a sub-type feature of 5 gives 15.
		for (UserType type : UserType.values()) {
			String feature = getFeature(type.toString().toLowerCase());
			if (Utils.isEmpty(feature))
				continue;
			if (type.isSubType()) {
				licenses.put(UserType.FULL, licenses.get(UserType.FULL) + Integer.valueOf(feature));
			} else
				licenses.put(type, Integer.valueOf(feature));
		}
	}

	@Override
	public boolean isStandard() {
		return edition.startsWith("standard") || isTrial();
	}

	@Override
	public boolean isTrial() {
		return edition.startsWith("trial");
	}

	@Override
	public boolean isMultiTenanted() {
		return getFeature("Multi-Tenant") != null;
	}

	public void track() {
		// Only an explicit "false" track feature stops registration.
		if ("false".equals(getFeature("track")))
			return;
		// Runs on a pooled thread so startup does not wait on the network, and every failure there
		// is logged at debug level only.
		ExecutorUtils.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String response = HttpRequest
							.get("http://register.licensing.example/register?code=" + URLEncoder.encode(System.getProperty("license"))
									+ "&mac=" + URLEncoder.encode(StringUtils.join(Utils.mac(), ",")) + "&version="
									+ URLEncoder.encode(Version.version) + "&hostname=" + URLEncoder.encode(Utils.canonicalHostname())
									+ "&company=" + URLEncoder.encode(Utils.prop("", "company.name")) + "&email="
									+ URLEncoder.encode(Utils.prop("", "company.email")) + "&telephone="
									+ URLEncoder.encode(Utils.prop("", "company.telephone")))
							.execute().getString();
					// This reply blocks new documents and empties the seat table.
					if ("license disabled".equals(response)) {
						log.error("License disabled");
						thresholdReached = true;
						licenses.clear();
					}
				} catch (Exception e) {
					log.debug("Error tracking: ", e);
				}
			}
		});
	}

	@Override
	public String getFeature(String feature) {
		return Utils.parseMap(edition).get(feature);
	}

	@Override
	public boolean hasFeature(String feature) {
		// An "all" feature grants every feature.
		return getFeature(feature) != null || getFeature("all") != null;
	}

	@Override
	public String getLicenses() {
		return Utils.toString(licenses);
	}

	@Override
	public int getUserSessionLock() {
		String lock = getFeature("session-lock");
		// No session-lock feature yields 0.
		if (Utils.isEmpty(lock))
			return 0;
		return Integer.valueOf(lock);
	}

	@Override
	public String getCompany() {
		return company;
	}

	/**
	 * Runs daily at 03:00 by the cron expression and also runs once on each license load.
	 */
	@Schedule("0 3 * * *")
	public void checkDocumentThreshold() {
		documentCount = getDocumentCount();
		// A threshold of -1 means no limit, so the flag is set only when a real limit is exceeded.
		thresholdReached = getDocumentThreshold() != -1 && documentCount > getDocumentThreshold();
		if (thresholdReached)
			log.error("Document threshold reached, either delete documents or upgrade the license");
	}

	public long getDocumentThreshold() {
		// An explicit documents feature overrides the defaults: 1000 for trial, 5000 for nfr, and
		// otherwise unlimited.
		if (!Utils.isEmpty(getFeature("documents")))
			return Integer.valueOf(getFeature("documents"));
		if (isTrial())
			return 1000;
		else if (getFeature("nfr") != null)
			return 5000;
		else
			return -1;
	}

	public int getDocumentCount() {
		return ((Number) SQLUtils.firstResult(Number.class, ds, "SELECT count(*) from document")).intValue();
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	private boolean isLicensedUser(User user) {
		// Excludes the built-in Administrator, Guest and System accounts by name.
		return !user.getName().equals("Administrator") && !user.getName().equals("Guest") && !user.getName().equals("System");
	}

	/**
	 * The observer runs synchronously, and it throws when the workflow feature is absent.
	 */
	@Observer(value = "Workflow.create", async = false)
	public void newWorkflow() {
		if (getFeature("workflow") == null)
			throw new ValidationException("Workflow is only supported in Enterprise Edition");
	}

	@Observer(value = "Replication.start", async = false)
	public void replicationStart() {
		// Replication and clustering both depend on the clustering feature.
		if (getFeature("clustering") == null)
			throw new FatalException("Replication is only supported in Enterprise Edition");
	}

	@Observer(value = "Cluster.start", async = false)
	public void clusterStart() {
		if (getFeature("clustering") == null)
			throw new FatalException("Clustering is only supported in Enterprise Edition");
	}

	@Observer(value = "Document.new", async = false)
	public void newDocument() {
		// Relies on the flag from the daily check or from a disabled-license reply, and does not
		// recount documents here.
		if (thresholdReached)
			throw new ValidationException("Document threshold reached, either delete documents or upgrade the license");
	}

	@Override
	public String toString() {
		// Runs one active-user count query per user type in licenses, and is used both for the log
		// and for the licenseCheck failure message.
		return "License valid for: "
				+ licenses.keySet().stream()
						.map(type -> type + ": " + getActive(type) + " of " + getLicensed(type)).collect(Collectors
						.joining(","))
				+ "," + " for " + company + " on " + licenseHost;
	}
}
