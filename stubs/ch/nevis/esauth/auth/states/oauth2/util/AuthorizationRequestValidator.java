// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.util;

/**
 * The outcomes of checking an authorization request against its client.
 */
public final class AuthorizationRequestValidator {

    private AuthorizationRequestValidator() {
    }

    public enum ValidationResult {
        VALID, INVALID_REDIRECT_URI, INVALID_SCOPE, UNAUTHORIZED_RESPONSE_TYPE
    }
}
