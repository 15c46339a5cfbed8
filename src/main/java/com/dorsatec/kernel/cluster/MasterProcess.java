/*
 * Wraps a scheduled invocation so it runs only while this node is the cluster master, or always
 * when no ClusterService is available. A static flag, set by the first instance and shared by all,
 * records the last known role so that each change of role is logged once.
 */
package com.dorsatec.kernel.cluster;

import com.dorsatec.kernel.ClusterService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.DelayedInvocation;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterProcess extends DelayedInvocation {

	private static final Logger log = LoggerFactory.getLogger(MasterProcess.class);
	
	private static AtomicBoolean master;
	
	private ClusterService cluster;

	public MasterProcess(Object object, Method method) {
		super(object, method);
		
		cluster = Kernel.safeGet(ClusterService.class);
		
		if(master == null) {
			master = new AtomicBoolean(cluster == null || cluster.isMaster());
			
			if ( ! master.get()) {
				log.info("Not running @Scheduled on slave");
			}			
		}
	}
	
	@Override
	public void run() {
		// The role is read again from the cluster on every run, so a master switch takes effect at
		// the next invocation.
		if(cluster != null && ! cluster.isMaster()) {
			if(master.get()) {
				log.info("Stopping @Scheduled due to master switch", this);
				master.set(false);
			}
			
			log.debug("Not running on slave {}", this);
			
			return;
		} else if(! master.get()) {
			log.info("Running @Scheduled due to master switch", this);
			master.set(true);
		}
		
		super.run();
	}

}
