// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.token.introspection;

/**
 * Answers RFC 7662 token introspection with its JSON.
 */
public interface TokenIntrospector {

    String introspect(String token);

    default String introspect(String token, String tokenTypeHint) {
        return introspect(token);
    }
}
