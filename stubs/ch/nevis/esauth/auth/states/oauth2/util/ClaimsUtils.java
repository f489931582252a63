// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.util;

import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.auth.engine.AuthUtil;

import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * Resolves the configured custom claims (claim name to variable expression); a claim whose
 * expression stays unresolved is left out.
 */
public final class ClaimsUtils {

    private ClaimsUtils() {
    }

    public static JSONObject getCustomAccessTokenClaims(final Map<String, String> claims, final AuthRequest req, final AuthResponse res) {
        return resolve(claims, req, res);
    }

    public static JSONObject getCustomIdTokenClaims(final Map<String, String> claims, final AuthRequest req, final AuthResponse res) {
        return resolve(claims, req, res);
    }

    private static JSONObject resolve(final Map<String, String> claims, final AuthRequest req, final AuthResponse res) {
        final JSONObject resolved = new JSONObject();
        claims.forEach((name, expression) -> {
            final String value = AuthUtil.substituteVariables(req, res, expression);
            if (!value.contains("${")) {
                resolved.put(name, value);
            }
        });
        return resolved;
    }
}
