package com.dorsatec.kernel.db.dao;

import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.Utils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database replication (db.replication.enable, master at db.replication.master). Starting it sends
 * "Replication.start", which the licence may refuse.
 */
@Service
@AutoStart(role = "db", priority = 20)
public class ReplicationService {
	private static final Logger log = LoggerFactory.getLogger(ReplicationService.class);

	@In
	private MessageBus bus;

	@Start
	public void start() {
		if (enabled()) {
			bus.send("Replication.start", Utils.prop("", "db.replication.master"));
		}
	}

	private boolean enabled() {
		return Utils.prop(false, "db.replication.enable");
	}

	/**
	 * An event for the other nodes (e.g. "Dao.action" {entity, action, params}, replayed by DaoResource there). A
	 * single node has no others, so nothing is sent.
	 */
	public void message(String event, Map payload) {
		if (enabled()) {
			log.warn("No replication peer transport; {} not sent to other nodes: {}", event, payload);
		}
	}
}
