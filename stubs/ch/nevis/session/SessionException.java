// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.session;

public class SessionException extends Exception {
    public SessionException(String message) {
        super(message);
    }
}
