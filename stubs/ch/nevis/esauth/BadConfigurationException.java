// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth;

public class BadConfigurationException extends Exception {
    public BadConfigurationException(String message) {
        super(message);
    }
    public BadConfigurationException(Throwable cause) {
        super(cause);
    }
    public BadConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
