package com.dorsatec.kernel.db;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.cache.Cache;
import org.hibernate.cache.CacheException;
import org.hibernate.cache.HashtableCache;
import org.hibernate.cache.HashtableCacheProvider;

/**
 * Second-level cache provider (hibernate.cache.provider_class) keeping every region in memory as
 * a map. The regions it builds are tracked by {@link #manager}, so DbManager.clearCache can empty
 * all of them at once.
 */
public class CacheProviderImpl extends HashtableCacheProvider {

    /**
     * The regions built by the running session factory.
     */
    public static final Manager manager = new Manager();

    @Override
    public Cache buildCache(String regionName, Properties properties) throws CacheException {
        Cache cache = new HashtableCache(regionName);
        manager.regions.put(regionName, cache);
        return cache;
    }

    /**
     * Called when the session factory closes: its regions are emptied and forgotten.
     */
    @Override
    public void stop() {
        manager.clearAll();
        manager.regions.clear();
    }

    /**
     * Keeps the cache regions by name.
     */
    public static class Manager {

        private final Map<String, Cache> regions = new ConcurrentHashMap<>();

        /**
         * Empties every region.
         */
        public void clearAll() {
            for (Cache cache : regions.values()) {
                cache.clear();
            }
        }
    }
}
