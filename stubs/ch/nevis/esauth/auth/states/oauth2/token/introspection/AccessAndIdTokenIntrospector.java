// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.token.introspection;

import ch.nevis.esauth.service.EsAuth;

import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.util.Date;

import net.minidev.json.JSONObject;

/**
 * Access and ID tokens: active when the configured key verifies them, they have not expired and
 * the state of this name has not revoked them.
 */
public class AccessAndIdTokenIntrospector implements TokenIntrospector {

    private final String name;
    private final JWSVerifier verifier;

    public AccessAndIdTokenIntrospector(final String name, final JWSVerifier verifier, final JWEDecrypter decrypter) {
        this.name = name;
        this.verifier = verifier;
    }

    /**
     * The claims of a token that the key verifies and that has not expired; null otherwise.
     */
    public static JWTClaimsSet verifiedClaims(final String token, final JWSVerifier verifier) {
        try {
            final SignedJWT jwt = SignedJWT.parse(token);
            final JWTClaimsSet claims = jwt.getJWTClaimsSet();
            return jwt.verify(verifier) && claims.getExpirationTime() != null && claims.getExpirationTime().after(new Date()) ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String revokedKey(final String stateName, final JWTClaimsSet claims) {
        return "oauth2.revoked." + stateName + "." + claims.getJWTID() + "." + claims.getIssueTime().getTime();
    }

    JSONObject introspectToJson(final String token) {
        final JWTClaimsSet claims = verifiedClaims(token, verifier);
        if (claims == null || EsAuth.getOutOfContextDataService().get(revokedKey(name, claims)) != null) {
            return new JSONObject(java.util.Map.of("active", false));
        }
        final JSONObject result = new JSONObject(claims.toJSONObject());
        result.put("active", true);
        result.put("token_type", claims.getClaim("client_id") != null ? "access_token" : "id_token");
        return result;
    }

    @Override
    public String introspect(final String token) {
        return introspectToJson(token).toJSONString();
    }
}
