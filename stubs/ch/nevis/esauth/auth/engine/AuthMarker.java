// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.engine;

/**
 * Records for the audit trail that a state authenticated the user, and how.
 */
public record AuthMarker(AuthState state, String name, AuthenticationType type, String details) {

    public enum AuthenticationType {
        TOKEN, FEDERATION
    }
}
