// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.token.introspection;

import net.minidev.json.JSONObject;

/**
 * Asks the introspector the hint names first, then the other; the first that finds the token
 * active answers.
 */
public class TokenIntrospectorImpl implements TokenIntrospector {

    private final AccessAndIdTokenIntrospector accessAndIdTokenIntrospector;
    private final RefreshTokenIntrospector refreshTokenIntrospector;

    public TokenIntrospectorImpl(final AccessAndIdTokenIntrospector accessAndIdTokenIntrospector, final RefreshTokenIntrospector refreshTokenIntrospector) {
        this.accessAndIdTokenIntrospector = accessAndIdTokenIntrospector;
        this.refreshTokenIntrospector = refreshTokenIntrospector;
    }

    @Override
    public String introspect(final String token) {
        return introspect(token, null);
    }

    @Override
    public String introspect(final String token, final String tokenTypeHint) {
        final boolean refreshFirst = "refresh_token".equals(tokenTypeHint);
        JSONObject result = refreshFirst ? refreshTokenIntrospector.introspectToJson(token) : accessAndIdTokenIntrospector.introspectToJson(token);
        if (!Boolean.TRUE.equals(result.get("active"))) {
            result = refreshFirst ? accessAndIdTokenIntrospector.introspectToJson(token) : refreshTokenIntrospector.introspectToJson(token);
        }
        return result.toJSONString();
    }
}
