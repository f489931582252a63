/*
 * Issues a refresh token for a token request through RefreshTokenBuilder, backed by the
 * configuration's metadata source. The token's lifetime comes from the TTL set for the client.
 * buildAndPersist may throw RefreshTokenContextRegistrationException, which is passed to the
 * caller.
 */
package ch.zalvofen.cossa;

import ch.nevis.esauth.auth.states.oauth2.Configuration;
import ch.nevis.esauth.auth.states.oauth2.datasource.RefreshTokenContextRegistrationException;
import ch.nevis.esauth.auth.states.oauth2.util.RefreshTokenBuilder;
import ch.nevis.esauth.auth.states.oauth2.util.TokenTtlUtils;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.time.Duration;
import java.time.Instant;

class DefaultRefreshTokenGenerator implements RefreshTokenGenerator {
    @Override
    public RefreshToken generate(final TokenRequest request,
            final Configuration configuration,
            final ClientID clientID,
            final JWTClaimsSet claimsSet,
            final String profileId) throws RefreshTokenContextRegistrationException {
        // The TTL is resolved per client from the configuration, so two clients can receive tokens
        // with different lifetimes.
        final Duration refreshTokenTtl = TokenTtlUtils.getRefreshTokenTtl(clientID, configuration);
        // A single instant feeds both the auth time and the expiry, so the two stay exactly one
        // TTL apart. For example, now = 1,000,000 s with a 30-day TTL of 2,592,000 s gives an
        // expiry of 3,592,000.
        final var now = Instant.now();
        // The profile ID serves as the subject as well as the profile ID. Issuer and audience are
        // copied from the given claims set, and the scope is copied from the request.
        return RefreshTokenBuilder.create(configuration.getMetaDataSource())
                .setSubject(profileId)
                .setGrantedScope(request.getScope())
                .setClientId(clientID)
                .setIssuer(claimsSet.getIssuer())
                .setAudience(claimsSet.getAudience())
                .setAuthTime(now.getEpochSecond())
                .setExpirationDate(now.plus(refreshTokenTtl).getEpochSecond())
                .setProfileId(profileId)
                .buildAndPersist();
    }
}
