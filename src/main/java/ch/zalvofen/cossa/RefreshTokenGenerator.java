/*
 * The contract for producing a refresh token from a token request, its client, the claims already
 * issued and a selected profile ID.
 */
package ch.zalvofen.cossa;

import ch.nevis.esauth.auth.states.oauth2.Configuration;
import ch.nevis.esauth.auth.states.oauth2.datasource.RefreshTokenContextRegistrationException;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

@FunctionalInterface
interface RefreshTokenGenerator {
    /**
     * Implementations may throw RefreshTokenContextRegistrationException, which callers must
     * handle.
     */
    RefreshToken generate(TokenRequest request,
                          Configuration configuration,
                          ClientID clientID,
                          JWTClaimsSet claimsSet,
                          String profileId) throws RefreshTokenContextRegistrationException;
}
