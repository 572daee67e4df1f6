package com.dorsatec.kernel;

public interface Cluster {

	/**
	 * True on the one node that runs the cluster-wide jobs, and always when clustering is off.
	 */
	boolean isMaster();
}
