// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.util;

public class ResponseCreationException extends Exception {
    public ResponseCreationException(String message) {
        super(message);
    }
    public ResponseCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
