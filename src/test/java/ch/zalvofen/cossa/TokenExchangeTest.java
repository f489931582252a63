/*
 * Tests the token endpoint end to end through the static helpers of ExampleHostFixture. Each test
 * builds a request: most use exchange, some use post with chosen Basic credentials and form
 * fields. Each then checks the HTTP status, the OAuth error fields in the JSON body, or the claims
 * of the returned access token as read by verifiedClaims. Subject tokens are ID tokens from the
 * shared static PROVIDER, a key of the test's own, or refresh tokens from an earlier exchange in
 * the same test.
 */
package ch.zalvofen.cossa;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.net.http.HttpResponse;
import java.util.List;

import net.minidev.json.JSONObject;

import org.junit.jupiter.api.Test;

import static ch.zalvofen.cossa.ExampleHostFixture.ID_TOKEN_TYPE;
import static ch.zalvofen.cossa.ExampleHostFixture.PROVIDER;
import static ch.zalvofen.cossa.ExampleHostFixture.REFRESH_TOKEN_TYPE;
import static ch.zalvofen.cossa.ExampleHostFixture.TOKEN_EXCHANGE;
import static ch.zalvofen.cossa.ExampleHostFixture.exchange;
import static ch.zalvofen.cossa.ExampleHostFixture.idToken;
import static ch.zalvofen.cossa.ExampleHostFixture.json;
import static ch.zalvofen.cossa.ExampleHostFixture.post;
import static ch.zalvofen.cossa.ExampleHostFixture.verifiedClaims;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The token exchange, with its ID token verification, KLP policy check and token issue, through the
 * example host.
 */
class TokenExchangeTest {

    /**
     * Error answers must have status 400 and carry the OAuth error code and description in the
     * JSON body. A null description expects "error_description" to be absent or null. The body is
     * the failure message of the status check, so a wrong status shows what the server sent.
     */
    private static void assertError(final HttpResponse<String> response, final String error, final String description) throws Exception {
        assertEquals(400, response.statusCode(), response.body());
        assertEquals(error, json(response).get("error"));
        assertEquals(description, json(response).get("error_description"));
    }

    @Test
    void exchangeIssuesSignedTokensForTheSubjectsOneValidProfile() throws Exception {
        final HttpResponse<String> response = exchange(idToken("alice", "mobile-app"), ID_TOKEN_TYPE, "openid offline_access basic premium");

        assertEquals(200, response.statusCode(), response.body());
        // The response must carry no Set-Cookie header.
        assertFalse(response.headers().firstValue("Set-Cookie").isPresent(), "the session is ended");
        final JSONObject tokens = json(response);
        final JWTClaimsSet claims = verifiedClaims((String) tokens.get("access_token"));
        // The access token's subject is the profile id "alice-private", not the ID token's subject
        // "alice", so the exchange maps the user to a profile.
        assertEquals("alice-private", claims.getSubject());
        assertEquals("mobile-app", claims.getClaim("client_id"));
        assertEquals("openid offline_access basic premium", claims.getClaim("scope"));
        assertEquals(List.of("email"), claims.getStringListClaim("userinfo_claims"));
        assertEquals("urn:ietf:params:oauth:token-type:access_token", tokens.get("issued_token_type"));
        assertFalse(((String) tokens.get("refresh_token")).isBlank());

        // The same exchange with only "openid" gives no refresh_token key at all, not an empty
        // one.
        assertFalse(json(exchange(idToken("alice", "mobile-app"), ID_TOKEN_TYPE, "openid")).containsKey("refresh_token"));
    }

    @Test
    void requestWithoutClientSecretIsInvalid() throws Exception {
        // With null credentials there is no Basic authentication; the client_id goes in the form
        // instead. This fails with "Client secret is missing" rather than an authentication error.
        assertError(post("/oauth/token", null, "grant_type", TOKEN_EXCHANGE, "subject_token", idToken("alice", "mobile-app"),
                "subject_token_type", ID_TOKEN_TYPE, "client_id", "mobile-app", "scope", "openid"), "invalid_request", "Client secret is missing");
    }

    @Test
    void requestChecksRunInOrderAndTheFirstFailureAnswers() throws Exception {
        final String token = idToken("alice", "mobile-app");
        assertError(post("/oauth/token", "mobile-app:mobile-secret", "subject_token", token), "invalid_request", "Grant type is missing");
        assertError(post("/oauth/token", "mobile-app:mobile-secret", "grant_type", "password", "subject_token", token), "unsupported_grant_type", "Grant type is not supported");
        assertError(post("/oauth/token", "mobile-app:mobile-secret", "grant_type", TOKEN_EXCHANGE, "subject_token_type", ID_TOKEN_TYPE), "invalid_request", "Subject token is missing");
        assertError(exchange(token, "urn:ietf:params:oauth:token-type:saml2", "openid"), "invalid_request", "Subject token type is not supported");
        // A scope of one blank counts as missing.
        assertError(exchange(token, ID_TOKEN_TYPE, " "), "invalid_request", "Scope is missing");
        // This client authenticates with its own secret but may not use token exchange, which is
        // answered as unsupported_grant_type.
        assertError(post("/oauth/token", "partner:partner-secret", "grant_type", TOKEN_EXCHANGE, "subject_token", token,
                "subject_token_type", ID_TOKEN_TYPE, "scope", "offline_access"), "unsupported_grant_type", "Token exchange is not allowed for client");
        // Of the two unsupported scopes, only the first, "x", is named.
        assertError(exchange(token, ID_TOKEN_TYPE, "openid x y"), "invalid_scope", "Unsupported scope x");
        // A wrong secret on an otherwise valid request gives invalid_client with no description.
        assertError(post("/oauth/token", "mobile-app:wrong", "grant_type", TOKEN_EXCHANGE, "subject_token", token,
                "subject_token_type", ID_TOKEN_TYPE, "scope", "openid"), "invalid_client", null);
    }

    @Test
    void idTokenForAnotherAudienceIsInvalidGrant() throws Exception {
        // The ID token is issued for audience "partner" but exchanged by "mobile-app".
        assertError(exchange(idToken("alice", "partner"), ID_TOKEN_TYPE, "openid"), "invalid_grant", "IdToken invalid");
    }

    @Test
    void idTokenSignedWithTheProvidersRotatedKeyIsVerified() throws Exception {
        // The exchange must succeed both before and after PROVIDER.rotateKey. The second ID token
        // is signed with a key the server has not used before.
        assertEquals(200, exchange(idToken("alice", "mobile-app"), ID_TOKEN_TYPE, "openid").statusCode());
        PROVIDER.rotateKey();

        final HttpResponse<String> response = exchange(idToken("alice", "mobile-app"), ID_TOKEN_TYPE, "openid");
        assertEquals(200, response.statusCode(), response.body());
    }

    @Test
    void idTokenSignedByAnotherKeyOrWithoutAcrIsInvalidGrant() throws Exception {
        // The forged token copies the valid token's claims, so only the signing key and its key ID
        // differ.
        final RSAKey otherKey = new RSAKeyGenerator(2048).keyID("other").generate();
        final SignedJWT forged = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("other").build(), 
                SignedJWT.parse(idToken("alice", "mobile-app")).getJWTClaimsSet());
        forged.sign(new RSASSASigner(otherKey));
        assertError(exchange(forged.serialize(), ID_TOKEN_TYPE, "openid"), "invalid_grant", "IdToken invalid");

        // The second argument is null, which the test's name gives as a token without acr; it
        // fails with the same description as a bad signature.
        assertError(exchange(PROVIDER.issueIdToken("alice", null, "mobile-app"), ID_TOKEN_TYPE, "openid"), "invalid_grant", "IdToken invalid");
    }

    @Test
    void subjectWithoutValidProfileHasNoValidProfile() throws Exception {
        // A subject with no valid profile gets the no_valid_profile error, not invalid_grant.
        assertError(exchange(idToken("carol", "mobile-app"), ID_TOKEN_TYPE, "openid"), "no_valid_profile", "No valid profile available");
    }

    @Test
    void expectedProfileIdSelectsOneOfSeveralProfiles() throws Exception {
        // With several profiles, "expected_profile_id" picks the one that becomes the access
        // token's subject.
        final HttpResponse<String> response = exchange(idToken("bob", "mobile-app"), ID_TOKEN_TYPE, "openid", "expected_profile_id", "bob-business");

        assertEquals(200, response.statusCode(), response.body());
        assertEquals("bob-business", verifiedClaims((String) json(response).get("access_token")).getSubject());
    }

    @Test
    void severalProfilesAnswerMultipleProfilesWithTheKlpAnswer() throws Exception {
        final HttpResponse<String> response = exchange(idToken("bob", "mobile-app"), ID_TOKEN_TYPE, "openid");

        assertError(response, "multiple_profiles", "More than one profiles available.");
        // The "profiles" field holds the KLP answer as a JSON string, so it is parsed a second
        // time. Its profiles keep the order private then business.
        final JSONObject klpAnswer = JSONObjectUtils.parse((String) json(response).get("profiles"));
        assertEquals("cossa-mobile", klpAnswer.get("application"));
        assertEquals(List.of("bob-private", "bob-business"), ((List<?>) klpAnswer.get("profiles")).stream().map(p -> ((java.util.Map<?, ?>) p).get("profileId")).toList());

        // Another subject with two profiles gets tokens without choosing, for its "dave-private"
        // profile; the variable name marks it as the case where one of the two is valid.
        final HttpResponse<String> oneOfTwoValid = exchange(idToken("dave", "mobile-app"), ID_TOKEN_TYPE, "openid");
        assertEquals(200, oneOfTwoValid.statusCode(), oneOfTwoValid.body());
        assertEquals("dave-private", verifiedClaims((String) json(oneOfTwoValid).get("access_token")).getSubject());
    }

    @Test
    void refreshTokenAsSubjectTokenGivesNewTokensForTheSameProfile() throws Exception {
        final String refreshToken = (String) json(exchange(idToken("alice", "mobile-app"), ID_TOKEN_TYPE, "openid offline_access")).get("refresh_token");

        final HttpResponse<String> response = exchange(refreshToken, REFRESH_TOKEN_TYPE, "openid");

        assertEquals(200, response.statusCode(), response.body());
        final JSONObject tokens = json(response);
        assertEquals("alice-private", verifiedClaims((String) tokens.get("access_token")).getSubject());
        assertEquals("urn:ietf:params:oauth:token-type:access_token", tokens.get("issued_token_type"));
        // The answer holds a new refresh token, not the one sent.
        assertFalse(refreshToken.equals(tokens.get("refresh_token")));

        // A refresh token the server never issued gives invalid_grant.
        assertEquals("invalid_grant", json(exchange("unknown", REFRESH_TOKEN_TYPE, "openid")).get("error"));
    }
}
