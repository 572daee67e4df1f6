package com.dorsatec;

import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;

/**
 * Work run as the given user, in a transaction, with that user's session; meant for a thread of
 * its own, where no other user is bound.
 */
public abstract class UserProcess implements Runnable {

	protected User user;

	public UserProcess(User user) {
		this.user = user;
	}

	@Override
	public void run() {
		Kernel.get(Repository.class).run(user, this::execute);
	}

	public abstract void execute(Session session);
}
