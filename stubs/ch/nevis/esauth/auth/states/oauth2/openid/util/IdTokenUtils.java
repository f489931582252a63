// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.openid.util;

import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.states.oauth2.Configuration;
import ch.nevis.esauth.util.httpclient.api.HttpClient;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import net.minidev.json.JSONObject;

public final class IdTokenUtils {

    private IdTokenUtils() {
    }

    /**
     * The ID token's claims: issuer, subject, the client as audience, nonce, the custom claims
     * (acr among them) and the profile ID.
     */
    public static IDTokenClaimsSet createIdTokenClaimsSet(final Nonce nonce, final AuthRequest req, final Configuration config, final String subject,
                                                          final String profileId, final ClientID clientId, final JSONObject customClaims,
                                                          final OIDCClaimsRequest claimsRequest, final List<ACR> acrValues) throws ParseException {
        final Instant now = Instant.now();
        final IDTokenClaimsSet claims = new IDTokenClaimsSet(new Issuer(config.getIssuerId()), new Subject(subject),
                new Audience(clientId).toSingleAudienceList(), Date.from(now.plus(config.getAccessTokenLifetime())), Date.from(now));
        claims.setNonce(nonce);
        customClaims.forEach(claims::setClaim);
        claims.setClaim("profile_id", profileId);
        return claims;
    }

    /**
     * Signs the claims with the configured key.
     */
    public static JWT createSignedAndEncryptedIdToken(final IDTokenClaimsSet claims, final JWSSigner signer, final String keyId,
                                                      final ClientMetadata metadata, final HttpClient httpClient) throws JOSEException, ParseException {
        // Under OpenID Connect, a client whose metadata sets id_token_encrypted_response_alg
        // receives an encrypted ID token. This stub ignores metadata and httpClient, never
        // encrypts and always signs with RS256.
        final SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(keyId).build(), claims.toJWTClaimsSet());
        jwt.sign(signer);
        return jwt;
    }
}
