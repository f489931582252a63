// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.session;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session of string attributes; new until the host has answered its first request.
 */
public class NevisSession {

    private final String id = UUID.randomUUID().toString();
    private final Map<String, String> attributes = new ConcurrentHashMap<>();
    private boolean isNew = true;

    public String getId() {
        return id;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(final boolean isNew) {
        this.isNew = isNew;
    }

    public String getAttribute(final String name) {
        return attributes.get(name);
    }

    /**
     * A null value removes the attribute.
     */
    public void setAttribute(final String name, final String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    /**
     * The iterator's remove removes the attribute.
     */
    public Iterator<String> getAttributeNamesIterator() {
        return attributes.keySet().iterator();
    }
}
