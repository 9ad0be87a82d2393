// Replacement of the maker's shared library: application caches shared by name (kept in memory).
package kd.tmc.fbp.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.cache.IAppCache;

public class TmcAppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    /** The same cache object for the same cloud, app and cache name. */
    public static IAppCache get(String cloud, String app, String name) {
        return CACHES.computeIfAbsent(cloud + "." + app + "." + name, k -> new MapAppCache());
    }

    private static class MapAppCache implements IAppCache {

        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            return type.cast(values.get(key));
        }

        @Override
        public void put(String key, Object value) {
            values.put(key, value);
        }
    }
}
