// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.sess;

import ch.nevis.session.NevisSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The auth session: the logged-in user and the ordered finisher states the host runs at the end
 * of a flow.
 */
public class Session extends NevisSession {

    private final List<String> finisherStates = new ArrayList<>();
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public synchronized void addFinisherState(final String name) {
        if (!finisherStates.contains(name)) {
            finisherStates.add(name);
        }
    }

    public synchronized void removeFinisherState(final String name) {
        finisherStates.remove(name);
    }

    public synchronized void resetFinisherStates() {
        finisherStates.clear();
    }

    public synchronized List<String> getFinisherStates() {
        return List.copyOf(finisherStates);
    }
}
