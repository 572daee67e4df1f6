package com.dorsatec;

import com.dorsatec.data.security.SecurityLevel;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.web.TrustService;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoStart(role = "papertrail", priority = 1)
@Singleton
public class JarLoader {
	private static final String JARS_NODE = "System/jars";
	private static final Logger log = LoggerFactory.getLogger(JarLoader.class);
	private Map<String, InputStream> jars = new ConcurrentHashMap<>();
	@In
	private TrustService trust;
	@In
	private Repository repository;
	@Property(value = "jar.disable", section = "Advanced", label = "Disable System/jars", type = "boolean", defaultValue = "false")
	private boolean disable;

	static {
		// Registers a "JARS" message filter that accepts only events whose node header starts with
		// "System/jars".
		Message.FILTERS.put("JARS", (Predicate<Map>) headers -> {
			Object node = headers.get("node");
			return node != null && node.toString().startsWith(JARS_NODE);
		});
	}

	/**
	 * Any create, update or delete under the jars folder runs start again, reloading every jar.
	 */
	@Observer({"Document.delete (JARS) ", "Document.update (JARS)", "Document.create (JARS)"})
	public void redeploy() {
		start();
	}

	/**
	 * Does nothing when jar.disable is set or the trust security level is VERY_HIGH or above.
	 */
	@Start
	public void start() {
		if (disable) {
			return;
		}
		if (trust.getSecurityLevel() >= SecurityLevel.VERY_HIGH) {
			log.info("Not loading custom plugins in high security mode");
			return;
		}
		repository.runAsSystem(context -> {
			//handle system folder
			Session session = (Session) context;
			NodeModel jarsNode = session.getNode(JARS_NODE);
			if (jarsNode == null) {
				return;
			}
			// Only files ending in ".jar" are loaded; content is read twice, once for the logged
			// version and once for the stream kept.
			for (DocumentModel doc : jarsNode.getDocuments()) {
				if (!doc.getFilename().endsWith(".jar")) {
					continue;
				}
				log.info("Loading {} {}", doc.getFilename(), Version.getVersion(doc.content().read()));
				// Entries are keyed by filename and never removed, so a jar deleted from the
				// folder stays in this map.
				jars.put(doc.getFilename(), doc.content().read());
			}
		});
		Kernel.get(ScriptService.class).loadJars(jars);
	}
}
