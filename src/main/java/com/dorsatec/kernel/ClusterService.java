/*
 * Clustering: whether it is on, and whether this node is master.
 */
package com.dorsatec.kernel;

public interface ClusterService extends Cluster {

	boolean isEnabled();
}
