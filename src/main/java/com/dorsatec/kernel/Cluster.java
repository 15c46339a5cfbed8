package com.dorsatec.kernel;

import com.dorsatec.kernel.service.ServiceInterface;

/**
 * Interface for clustering.
 */
@ServiceInterface
public interface Cluster {

	/* True if this cluster member is a master */
	public boolean isMaster();
}
