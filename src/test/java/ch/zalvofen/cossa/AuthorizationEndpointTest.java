/*
 * Drives the running example host over HTTP through the fixture's helpers and checks how the
 * authorization endpoint answers: redirects carrying a code, tokens or an error with the state,
 * and refusals without any redirect. Requests carrying "user" (and "profile") pass the login
 * state, while those without it fail the login. A cookie from one response is sent again to test
 * silent re-authentication. Introspection and revocation are tested with tokens obtained by a
 * token exchange from client mobile-app.
 */
package ch.zalvofen.cossa;

import com.nimbusds.jwt.JWTClaimsSet;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static ch.zalvofen.cossa.ExampleHostFixture.CALLBACK;
import static ch.zalvofen.cossa.ExampleHostFixture.ID_TOKEN_TYPE;
import static ch.zalvofen.cossa.ExampleHostFixture.authorize;
import static ch.zalvofen.cossa.ExampleHostFixture.exchange;
import static ch.zalvofen.cossa.ExampleHostFixture.idToken;
import static ch.zalvofen.cossa.ExampleHostFixture.json;
import static ch.zalvofen.cossa.ExampleHostFixture.post;
import static ch.zalvofen.cossa.ExampleHostFixture.redirectParameters;
import static ch.zalvofen.cossa.ExampleHostFixture.verifiedClaims;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The authorization endpoint, introspection and revocation, through the example host.
 */
class AuthorizationEndpointTest {

    /**
     * A code request by client web with scope "openid basic" and state xyz; since pairs keeps the
     * last value of a name, extra pairs can override these, e.g. "scope", "openid offline_access".
     */
    private static HttpResponse<String> codeRequest(final String cookie, final String... more) throws Exception {
        final List<String> query = new java.util.ArrayList<>(List.of("response_type", "code", "client_id", "web", "redirect_uri", CALLBACK,
                "scope", "openid basic", "state", "xyz"));
        query.addAll(List.of(more));
        return authorize(cookie, query.toArray(String[]::new));
    }

    /**
     * Refusals that must not redirect: 400, no Location header, and a body holding the text, which
     * is also shown when the check fails.
     */
    private static void assertRefusedWithoutRedirect(final String text, final HttpResponse<String> response) {
        assertEquals(400, response.statusCode());
        assertFalse(response.headers().firstValue("Location").isPresent());
        assertTrue(response.body().contains(text), response.body());
    }

    @Test
    void loggedInCodeRequestRedirectsWithCodeAndState() throws Exception {
        // The login state reads user and profile from these parameters.
        final HttpResponse<String> response = codeRequest(null, "user", "alice", "profile", "alice-private");

        assertEquals(302, response.statusCode(), response.body());
        final Map<String, List<String>> redirect = redirectParameters(response);
        assertTrue(response.headers().firstValue("Location").orElseThrow().startsWith(CALLBACK + "?"));
        assertNotNull(redirect.get("code"));
        assertEquals(List.of("xyz"), redirect.get("state"));
    }

    @Test
    void badClientsAndRedirectUrisAreRefusedWithoutRedirect() throws Exception {
        // An unknown or missing client, an unregistered or missing redirect URI, and client
        // par-app without a request_uri must all be answered without a redirect.
        assertRefusedWithoutRedirect("Unknown client", authorize(null, "response_type", "code", "client_id", "nobody", "redirect_uri", CALLBACK, "scope", "openid"));
        assertRefusedWithoutRedirect("Missing client_id", authorize(null, "response_type", "code", "redirect_uri", CALLBACK, "scope", "openid"));
        assertRefusedWithoutRedirect("Invalid redirection URI.", authorize(null, "response_type", "code", "client_id", "web", "redirect_uri", "http://localhost:1/x", "scope", "openid"));
        assertRefusedWithoutRedirect("Missing redirect_uri", authorize(null, "response_type", "code", "client_id", "web", "scope", "openid"));
        assertRefusedWithoutRedirect("Invalid request_uri in authorization request.",
                authorize(null, "response_type", "code", "client_id", "par-app", "redirect_uri", CALLBACK, "scope", "openid"));
    }

    @Test
    void otherBadParametersRedirectTheErrorToTheClient() throws Exception {
        // A 501-character client_id is expected to come back as a redirected invalid_client,
        // unlike the unknown client above.
        assertEquals(List.of("invalid_client"), redirectParameters(authorize(null, "response_type", "code", "client_id", "a".repeat(501),
                "redirect_uri", CALLBACK, "scope", "openid", "state", "s")).get("error"));
        final Map<String, List<String>> unsupported = redirectParameters(authorize(null, "response_type", "foo", "client_id", "web",
                "redirect_uri", CALLBACK, "scope", "openid", "state", "s"));
        assertEquals(List.of("unsupported_response_type"), unsupported.get("error"));
        assertEquals(List.of("s"), unsupported.get("state"));
        // Overriding the scope to add offline_access is expected to give invalid_scope for client
        // web.
        assertEquals(List.of("invalid_scope"), redirectParameters(codeRequest(null, "scope", "openid offline_access")).get("error"));
    }

    @Test
    void implicitRequestGivesAccessTokenAndIdTokenWithSubAudNonceAndAcr() throws Exception {
        // "id_token token" asks for both tokens directly; they come back in the fragment, which
        // redirectParameters reads when there is no query.
        final HttpResponse<String> response = authorize(null, "response_type", "id_token token", "client_id", "web", "redirect_uri", CALLBACK,
                "scope", "openid", "state", "s1", "nonce", "n1", "user", "alice", "profile", "alice-private");

        final Map<String, List<String>> fragment = redirectParameters(response);
        final JWTClaimsSet idToken = verifiedClaims(fragment.get("id_token").get(0));
        assertEquals("alice", idToken.getSubject());
        assertEquals(List.of("web"), idToken.getAudience());
        assertEquals("n1", idToken.getClaim("nonce"));
        assertEquals("loa-2", idToken.getClaim("acr"));
        // The profile passed at login is expected in the access token's profile_id claim.
        assertEquals("alice-private", verifiedClaims(fragment.get("access_token").get(0)).getClaim("profile_id"));
        assertEquals(List.of("s1"), fragment.get("state"));
    }

    @Test
    void acrValuesTheAcrDoesNotMeetAreUnmet() throws Exception {
        // acr_values asking for loa-3 or loa-4 must not be met by this login, so there is an error
        // and no ID token.
        final Map<String, List<String>> fragment = redirectParameters(authorize(null, "response_type", "id_token", "client_id", "web",
                "redirect_uri", CALLBACK, "scope", "openid", "nonce", "n1", "acr_values", "loa-3 loa-4", "user", "alice"));

        assertEquals(List.of("unmet_authentication_requirements"), fragment.get("error"));
        assertFalse(fragment.containsKey("id_token"));
    }

    @Test
    void promptNoneNeedsAnExistingSession() throws Exception {
        // Without a cookie there is no session, so prompt=none must answer login_required.
        assertEquals(List.of("login_required"), redirectParameters(codeRequest(null, "prompt", "none")).get("error"));

        // split(";")[0] keeps only "session=ID" and drops Path and HttpOnly, giving the form the
        // host parses from the Cookie header.
        final String cookie = codeRequest(null, "user", "alice").headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        final HttpResponse<String> silent = codeRequest(cookie, "prompt", "none");
        assertNotNull(redirectParameters(silent).get("code"), silent.headers().toString());
    }

    @Test
    void failedLoginRedirectsAccessDeniedWithState() throws Exception {
        // No user parameter, so the login sets no result and the flow must end with access_denied,
        // still carrying the state.
        final Map<String, List<String>> redirect = redirectParameters(codeRequest(null));

        assertEquals(List.of("access_denied"), redirect.get("error"));
        assertEquals(List.of("xyz"), redirect.get("state"));
    }

    @Test
    void introspectionFindsIssuedTokensActiveAndOthersInactive() throws Exception {
        // An ID token issued for audience mobile-app is exchanged by mobile-app, while
        // introspection is done by client web.
        final var tokens = json(exchange(idToken("alice", "mobile-app"), ID_TOKEN_TYPE, "openid offline_access"));

        final var access = json(post("/oauth/introspect", "web:web-secret", "token", (String) tokens.get("access_token")));
        assertEquals(true, access.get("active"));
        // The subject is expected to be the profile id "alice-private", not the user "alice".
        assertEquals("alice-private", access.get("sub"));
        final var refresh = json(post("/oauth/introspect", "web:web-secret", "token", (String) tokens.get("refresh_token"), "token_type_hint", "refresh_token"));
        assertEquals(true, refresh.get("active"));
        assertEquals("mobile-app", refresh.get("client_id"));
        // An unknown token is reported inactive in the JSON body rather than refused.
        assertEquals(false, json(post("/oauth/introspect", "web:web-secret", "token", "not-a-token")).get("active"));
    }

    @Test
    void onlyTheTokensOwnClientRevokesIt() throws Exception {
        final var tokens = json(exchange(idToken("alice", "mobile-app"), ID_TOKEN_TYPE, "openid offline_access"));
        // For each token, revocation by web must fail and leave it active before revocation by its
        // own client succeeds and makes it inactive.
        for (String token : List.of((String) tokens.get("access_token"), (String) tokens.get("refresh_token"))) {
            assertEquals(400, post("/oauth/revoke", "web:web-secret", "token", token).statusCode());
            assertEquals(true, json(post("/oauth/introspect", "web:web-secret", "token", token)).get("active"));

            assertEquals(200, post("/oauth/revoke", "mobile-app:mobile-secret", "token", token).statusCode());
            assertEquals(false, json(post("/oauth/introspect", "web:web-secret", "token", token)).get("active"));
        }
    }
}
