// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.engine;

import ch.nevis.esauth.sess.Session;
import ch.nevis.session.NevisSession;

import java.util.Map;

/**
 * One request as the host hands it to the states: its in-args, Basic credentials and the session,
 * which is created on request.
 */
public class AuthRequest {

    private final Map<String, String> inArgs;
    private final String basicAuthUserId;
    private final String basicAuthPassword;
    private Session session;

    public AuthRequest(final Map<String, String> inArgs, final String basicAuthUserId, final String basicAuthPassword, final Session session) {
        this.inArgs = inArgs;
        this.basicAuthUserId = basicAuthUserId;
        this.basicAuthPassword = basicAuthPassword;
        this.session = session;
    }

    public String getInArg(final String name) {
        return inArgs.get(name);
    }

    public Map<String, String> getInArgs() {
        return inArgs;
    }

    public String getBasicAuthUserId() {
        return basicAuthUserId;
    }

    public String getBasicAuthPassword() {
        return basicAuthPassword;
    }

    public String getUserId() {
        return session == null ? null : session.getUserId();
    }

    public NevisSession getSession(final boolean create) throws ch.nevis.session.SessionException {
        return currentSession(create);
    }

    public Session getAuthSession(final boolean create) throws ch.nevis.session.SessionException {
        return currentSession(create);
    }

    public synchronized Session currentSession(final boolean create) {
        if (session == null && create) {
            session = new Session();
        }
        return session;
    }

    public String getSessionAttribute(final String name) {
        return session == null ? null : session.getAttribute(name);
    }
}
