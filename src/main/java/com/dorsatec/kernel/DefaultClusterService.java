package com.dorsatec.kernel;

import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Service;

/**
 * Clustering as the settings give it: off unless cluster.enable is set, and then only the node
 * with cluster.master set runs the cluster-wide jobs. Kernel.start publishes "Cluster.start" when
 * it is on.
 */
@Service
public class DefaultClusterService implements ClusterService {

	@Property("cluster.enable")
	private boolean enabled;

	@Property("cluster.master")
	private boolean master;

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isMaster() {
		return !enabled || master;
	}
}
