// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.token.revocation;

import ch.nevis.esauth.auth.states.oauth2.Configuration;
import ch.nevis.esauth.auth.states.oauth2.token.introspection.AccessAndIdTokenIntrospector;
import ch.nevis.esauth.service.EsAuth;

import com.nimbusds.jwt.JWTClaimsSet;

/**
 * Revokes a valid access or ID token of the client, for the introspector of the same state name.
 */
public class AccessAndIdTokenRevoker implements TokenRevoker {

    private final String name;
    private final Configuration configuration;

    public AccessAndIdTokenRevoker(final String name, final Configuration configuration) {
        this.name = name;
        this.configuration = configuration;
    }

    @Override
    public boolean revoke(final String token, final String clientId) {
        final JWTClaimsSet claims = AccessAndIdTokenIntrospector.verifiedClaims(token, configuration.getTokenSignatureVerifier());
        if (claims == null || !(clientId.equals(claims.getClaim("client_id")) || claims.getAudience().contains(clientId))) {
            return false;
        }
        EsAuth.getOutOfContextDataService().put(AccessAndIdTokenIntrospector.revokedKey(name, claims), Boolean.TRUE, claims.getExpirationTime().toInstant());
        return true;
    }
}
