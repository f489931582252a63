// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.util;

import ch.nevis.esauth.auth.states.oauth2.Configuration;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import net.minidev.json.JSONObject;

/**
 * Access tokens are JWTs signed with the configured key.
 */
public final class AccessTokenUtils {

    private AccessTokenUtils() {
    }

    public static JWTClaimsSet createAccessTokenClaimsSet(final String subject, final String profileId, final Scope scope, final ClientID clientId,
                                                          final JSONObject claims, final Duration ttl, final String issuer) {
        final Instant now = Instant.now();
        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
        claims.forEach(builder::claim);
        return builder.issuer(issuer)
                .subject(subject)
                .claim("profile_id", profileId)
                .claim("client_id", clientId.getValue())
                .claim("scope", scope == null ? null : scope.toString())
                .issueTime(Date.from(now))
                .expirationTime(Date.from(now.plus(ttl)))
                .jwtID(UUID.randomUUID().toString())
                .build();
    }

    public static BearerAccessToken createBearerAccessToken(final Configuration config, final JWTClaimsSet claimsSet, final Duration ttl) throws JOSEException {
        final SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(config.getKeyID()).build(), claimsSet);
        jwt.sign(config.getTokenSigner());
        final Object scope = claimsSet.getClaim("scope");
        return new BearerAccessToken(jwt.serialize(), ttl.getSeconds(), scope == null ? null : Scope.parse(scope.toString()));
    }

    public static String buildAccessTokenCreatedLogMessage(final JWTClaimsSet claimsSet) {
        return "Access token created: subject: " + claimsSet.getSubject() + ", client id: " + claimsSet.getClaim("client_id")
                + ", scope: " + claimsSet.getClaim("scope");
    }
}
