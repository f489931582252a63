/*
 * Runs one AuthorizationServer instance outside the host, set up once from the example
 * configuration's "AuthorizationServer." properties, and calls its methods directly. The tests
 * check client credentials, the process result for different scopes and prompt, and what finish
 * writes to the redirect and removes from the session.
 */
package ch.zalvofen.cossa;

import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.sess.Session;
import ch.nevis.esauth.util.BasicUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * AuthorizationServer initialised with the example configuration: client authentication, when
 * an authorization request asks for authentication again, and its finish.
 */
class AuthorizationServerTest {

    /**
     * Shared by all tests; each process call builds a new request without a session.
     */
    private static final AuthorizationServer SERVER = new AuthorizationServer();

    @BeforeAll
    static void init() throws Exception {
        SERVER.setName("AuthorizationServer");
        SERVER.init(BasicUtil.getSubProperties(ExampleHostFixture.CONFIG, "AuthorizationServer."));
    }

    /**
     * Only the Base64 part, without "Basic ", as the host also passes it to
     * validateBasicAuthorizationHeader.
     */
    private static String header(final String credentials) {
        return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void registeredClientWithItsSecretPasses() {
        assertDoesNotThrow(() -> SERVER.validateBasicAuthorizationHeader(header("web:web-secret")));
    }

    @Test
    void wrongSecretUnknownClientAndMalformedHeadersAreRefused() {
        // Wrong secret, unknown client, empty secret, no colon, both parts empty, and an extra
        // colon.
        for (String credentials : new String[] {"web:wrong", "nobody:secret", "web:", "web", ":", "web:a:b"}) {
            assertThrows(IllegalArgumentException.class, () -> SERVER.validateBasicAuthorizationHeader(header(credentials)), credentials);
        }
        assertThrows(IllegalArgumentException.class, () -> SERVER.validateBasicAuthorizationHeader("not base64!"));
    }

    private static AuthResponse process(final String scope, final String... more) throws Exception {
        final Map<String, String> query = new HashMap<>(Map.of("response_type", "code", "client_id", "web",
                "redirect_uri", ExampleHostFixture.CALLBACK, "scope", scope));
        // Extra pairs override the defaults above, first value only.
        ExampleHostFixture.pairs(more).forEach((name, values) -> query.put(name, values.get(0)));
        final AuthResponse response = new AuthResponse(new AuthRequest(query, null, null, null));
        SERVER.process(response.getRequest(), response);
        return response;
    }

    private static String result(final String scope, final String... more) throws Exception {
        return process(scope, more).getResult();
    }

    @Test
    void scopeOrPromptLoginAsksForAuthenticationAgain() throws Exception {
        assertEquals("valid-authorization-request", result("openid basic"));
        // Scope premium, or prompt=login, turns the result into the authentication-required
        // variant; openid basic does not.
        assertEquals("valid-authorization-request-authentication-required", result("openid premium"));
        assertEquals("valid-authorization-request-authentication-required", result("openid", "prompt", "login"));
    }

    @Test
    void finishRedirectsWithCodeAndCleansUpThePropagatedVariables() throws Exception {
        final AuthResponse response = process("openid basic", "state", "s");
        // The session that process created and filled with the authorization request.
        final Session session = response.getRequest().getAuthSession(false);
        assertTrue(session.getAttribute("oauth2.authorization_request.scope") != null);
        // Sets the user id as a login would before finish.
        response.setUserId("alice");

        SERVER.finish(response.getRequest(), response);

        // Expects the code first and state=s last in the redirect query.
        assertTrue(response.getRedirectLocation().matches(".*\\?code=[^&]+&state=s"), response.getRedirectLocation());
        // No propagated oauth2 request, client or scope attribute may remain after finish.
        for (Iterator<String> names = session.getAttributeNamesIterator(); names.hasNext(); ) {
            final String name = names.next();
            assertFalse(name.startsWith("oauth2.authorization_request.") || name.startsWith("oauth2.client") || name.startsWith("oauth2.scope"), name);
        }
    }
}
