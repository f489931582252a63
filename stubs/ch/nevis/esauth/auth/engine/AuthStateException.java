// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.engine;

public class AuthStateException extends Exception {
    public AuthStateException(String message) {
        super(message);
    }
    public AuthStateException(Throwable cause) {
        super(cause);
    }
    public AuthStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
