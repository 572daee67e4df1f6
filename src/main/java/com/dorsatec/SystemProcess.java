package com.dorsatec;

import com.dorsatec.kernel.Kernel;

/**
 * Work run as the system user, in a transaction, with a system session.
 */
public abstract class SystemProcess implements Runnable {

	@Override
	public void run() {
		Kernel.get(Repository.class).callAsSystem(session -> {
			execute(session);
			return null;
		});
	}

	public abstract void execute(Session session);
}
