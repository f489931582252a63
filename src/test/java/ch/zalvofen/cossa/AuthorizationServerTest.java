package ch.zalvofen.cossa;

import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.util.BasicUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * AuthorizationServer initialised with the example configuration: client authentication (A7) and
 * when an authorization request asks for authentication again.
 */
class AuthorizationServerTest {

    private static final AuthorizationServer SERVER = new AuthorizationServer();

    @BeforeAll
    static void init() throws Exception {
        SERVER.setName("AuthorizationServer");
        SERVER.init(BasicUtil.getSubProperties(ExampleHostFixture.CONFIG, "AuthorizationServer."));
    }

    private static String header(final String credentials) {
        return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void registeredClientWithItsSecretPasses() {
        assertDoesNotThrow(() -> SERVER.validateBasicAuthorizationHeader(header("web:web-secret")));
    }

    @Test
    void wrongSecretUnknownClientAndMalformedHeadersAreRefused() {
        for (String credentials : new String[] {"web:wrong", "nobody:secret", "web:", "web", ":", "web:a:b"}) {
            assertThrows(IllegalArgumentException.class, () -> SERVER.validateBasicAuthorizationHeader(header(credentials)), credentials);
        }
        assertThrows(IllegalArgumentException.class, () -> SERVER.validateBasicAuthorizationHeader("not base64!"));
    }

    private static String result(final String scope, final String... more) throws Exception {
        final Map<String, String> query = new HashMap<>(Map.of("response_type", "code", "client_id", "web",
                "redirect_uri", ExampleHostFixture.CALLBACK, "scope", scope));
        for (int i = 0; i < more.length; i += 2) {
            query.put(more[i], more[i + 1]);
        }
        final AuthResponse response = new AuthResponse(new AuthRequest(query, null, null, null));
        SERVER.process(response.getRequest(), response);
        return response.getResult();
    }

    @Test
    void scopeOrPromptLoginAsksForAuthenticationAgain() throws Exception {
        assertEquals("valid-authorization-request", result("openid basic"));
        assertEquals("valid-authorization-request-authentication-required", result("openid premium"));
        assertEquals("valid-authorization-request-authentication-required", result("openid", "prompt", "login"));
    }
}
