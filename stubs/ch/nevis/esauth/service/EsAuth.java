// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.service;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's services; here the one in-memory store of data kept outside of any session, shared
 * by every state of the host process.
 */
public final class EsAuth {

    private static final OutOfContextDataService OUT_OF_CONTEXT_DATA_SERVICE = new OutOfContextDataService();

    private EsAuth() {
    }

    public static OutOfContextDataService getOutOfContextDataService() {
        return OUT_OF_CONTEXT_DATA_SERVICE;
    }

    public static final class OutOfContextDataService {

        private record Entry(Object value, Instant expiry) {
        }

        private final Map<String, Entry> entries = new ConcurrentHashMap<>();

        /**
         * Keeps the value until the expiry; a null expiry keeps it for good.
         */
        public void put(final String key, final Object value, final Instant expiry) {
            entries.put(key, new Entry(value, expiry));
        }

        public Object get(final String key) {
            final Entry entry = entries.get(key);
            if (entry != null && entry.expiry() != null && entry.expiry().isBefore(Instant.now())) {
                entries.remove(key);
                return null;
            }
            return entry == null ? null : entry.value();
        }

        public void remove(final String key) {
            entries.remove(key);
        }
    }
}
