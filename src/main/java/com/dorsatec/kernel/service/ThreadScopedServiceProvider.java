/*
 * Keeps one value per thread for each provider. Every provider built is added to a shared static
 * list, so cleanup can go through all of them and clear any value set for the calling thread.
 */
package com.dorsatec.kernel.service;

import com.dorsatec.utils.DateUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadScopedServiceProvider implements ServiceProvider, Unbindable {
    private final static Logger log = LoggerFactory.getLogger(ThreadScopedServiceProvider.class);

    /**
     * Copy-on-write, so cleanup can iterate while other threads add providers without a
     * ConcurrentModificationException.
     */
    public static List<ThreadScopedServiceProvider> ALL = new CopyOnWriteArrayList<ThreadScopedServiceProvider>();
    private ThreadLocal local = new ThreadLocal();

    public ThreadScopedServiceProvider() {
        ALL.add(this);
    }

	public static void cleanup() {
        DateUtils.epoch() ;
        
        // Only the calling thread's values are cleared; values that other threads hold stay in
        // place.
        for (ThreadScopedServiceProvider provider : ALL) {
            if (provider.get() != null) {
                log.trace("Cleaning up thread local: {}, {}",Thread.currentThread(),provider.get());
                // unbind ignores its argument and sets this thread's value to null.
                provider.unbind(null);
            }
        }
    }

    @Override
    public Object get() {
        return local.get();
    }

    public void set(Object o) {
        local.set(o);
    }

	@Override
	public void unbind(Object o) {
		local.set(null);
	}

	@Override
	public Class getInstanceClass() {
		return null;
	}
}
