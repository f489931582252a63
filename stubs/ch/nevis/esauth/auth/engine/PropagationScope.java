// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.engine;

import ch.nevis.esauth.sess.Session;

import java.util.Iterator;
import java.util.Properties;

/**
 * Where a state hands values on to the states after it: the response's notes or the session.
 */
public enum PropagationScope {
    NOTES("notes"), SESSION("session");

    private final String name;

    PropagationScope(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads the property "propagationScope" (notes or session).
     */
    public static PropagationScope retrieve(final Properties properties, final PropagationScope defaultScope) {
        final String value = properties.getProperty("propagationScope");
        return value == null ? defaultScope : valueOf(value.trim().toUpperCase());
    }

    /**
     * A null value removes the variable.
     */
    public void propagate(final String key, final String value, final AuthRequest request, final AuthResponse response) {
        if (this == SESSION) {
            response.setSessionAttribute(key, value);
        } else if (value == null) {
            response.getNotes().remove(key);
        } else {
            response.setNote(key, value);
        }
    }

    public void removePrefix(final String prefix, final AuthRequest request, final AuthResponse response) {
        if (this == NOTES) {
            response.getNotes().keySet().removeIf(key -> key.startsWith(prefix));
            return;
        }
        final Session session = request.currentSession(false);
        if (session != null) {
            for (Iterator<String> names = session.getAttributeNamesIterator(); names.hasNext(); ) {
                if (names.next().startsWith(prefix)) {
                    names.remove();
                }
            }
        }
    }
}
