package org.welraria.sas.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welraria.sas.schema.Sas;

/**
 * This class is used as an internal cache for Sas objects when they are returned by the ObjectRequester.
 * This may be used like a Singleton to hold the cache.
 *
 */
public final class SasCache {
    /**
     * EXPIRATION is 8 × 60,000 = 480,000 ms.
     */
    private static final long ONE_MINUTE = 60L * 1000L; // One minute in milliseconds
    private static final long EXPIRATION = 8L * ONE_MINUTE;

    private SasCache() {}

    // Only allow Secure Objects to be looked up in the cache
    private static final Map<String, SasCacheEntry> SAS_CACHE = new ConcurrentHashMap<>();

    /**
     * Retrieves a secure object from the cache if one is present and the entry has not expired.
     *
     * @param key represents the name of the secure object.
     * @return a Sas object if found and hasn't expired, otherwise null.
     */
    protected static Sas sasCacheGet(String key) {
        SasCacheEntry sasCacheEntry = SAS_CACHE.get(key);
        if (sasCacheEntry == null) {
            return null;
        }
        // Return the secure object if it hasn't expired, otherwise remove the object
        long currentTime = System.currentTimeMillis();
        // An entry exactly 8 minutes old is still returned; expired entries are removed only when
        // read.
        if (currentTime - sasCacheEntry.getTimestamp() > EXPIRATION) {
            SAS_CACHE.remove(key);
            return null;
        }
        return sasCacheEntry.getSas();
    }

    /**
     * This will put a key/object pair into the cache.
     *
     * @param key is the name of the secureObject being stored in the cache
     * @param sas is the Sas to store in the cache
     */
    protected static void sasCachePut(String key, Sas sas) {
        SasCacheEntry entry = new SasCacheEntry(sas);
        // Replaces any existing entry and restarts its 8-minute lifetime.
        SAS_CACHE.put(key, entry);
    }

    protected static void sasCacheRemove(String key) {
        SAS_CACHE.remove(key);
    }

    protected static void sasCacheRemoveAll() {
        SAS_CACHE.clear();
    }

    /**
     * This class is the entry that is saved in the cache.  This is a private static class to prevent the Sas from being
     * gotten directly from the cache.  The Sas is to be gotten using the sasCacheGet method to ensure the entry has
     * not expired.
     *
     */
    private static final class SasCacheEntry {
        private final Sas sas;
        private final long timestamp;

        private SasCacheEntry(Sas sas) {
            this.sas = sas;
            timestamp = System.currentTimeMillis();
        }

        /**
         * getSas
         * @return returns the Sas associated with this cache entry
         */
        public Sas getSas() {
            return sas;
        }

        /**
         * getTimestamp
         * @return the timestamp for this cache entry
         */
        public long getTimestamp() {
            return timestamp;
        }
    }
}
