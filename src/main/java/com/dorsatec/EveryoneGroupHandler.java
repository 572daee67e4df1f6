/*
 * Protects the group named Everyone. Its id is read once at start; the synchronous observers on
 * local group and user-group events throw a ValidationException when the event concerns that id.
 * User create, activate and deactivate events evict Group.EVERYONE_CACHE so membership is
 * recomputed.
 */
package com.dorsatec;

import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserGroup;
import com.dorsatec.kernel.Cluster;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.ValidationException;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(role = "papertrail")
public class EveryoneGroupHandler {
	private static final Logger log = LoggerFactory.getLogger(EveryoneGroupHandler.class);
	@In
	private DbManager db;
	@In
	private MessageBus msg;
	@In
	private Cluster cluster;
	/**
	 * Stays 0 when start() finds no Everyone group, and the checks then compare against 0.
	 */
	private int everyOneId;

	/**
	 * unwrap = false delivers the Message itself, so the UserGroup is read from it.
	 */
	@Observer(value = {"UserGroup.remove (LOCAL)", "UserGroup.create (LOCAL)"}, async = false, unwrap = false)
	public void restrictModification(Message<UserGroup> msg) {
		UserGroup group = msg.getValue();
		if (group.getGroupId() == everyOneId) {
			throw new ValidationException("Modification of the everyone group is not allowed");
		}
	}

	@Observer(value = {"Group.update (LOCAL)", "Group.remove (LOCAL)"}, async = false)
	public void restrictUpdate(Group group) {
		if (group.getGroupId() == everyOneId) {
			throw new ValidationException("Modification of the everyone group is not allowed");
		}
	}

	@Observer(value = {"User.create (LOCAL)", "User.activate (LOCAL)"}, async = false)
	public void addUser(User user) {
		// The cached membership of Everyone changes when a user is created or activated, so it is
		// evicted.
		db.evictCache(Group.EVERYONE_CACHE);
	}

	@Observer(value = "User.deactivate (LOCAL)", async = false)
	public void removeUser(User user) {
		db.evictCache(Group.EVERYONE_CACHE);
	}

	@Start
	public void start() {
		// Looks the group up by its fixed name; only the first match is used.
		Group everyone = db.firstResult(Group.class, "SELECT g FROM Group g WHERE g.name = 'Everyone'");
		AtomicInteger size = new AtomicInteger();
		if (everyone != null) {
			everyOneId = everyone.getGroupId();
		} else if(everyone == null) {
			log.error("The everyone group has not been created by the master server, upgrade the master and restart this slave");
		}
	}
}
