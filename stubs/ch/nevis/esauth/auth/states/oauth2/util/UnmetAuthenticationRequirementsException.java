// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.util;

public class UnmetAuthenticationRequirementsException extends Exception {
    public UnmetAuthenticationRequirementsException(String message) {
        super(message);
    }
}
