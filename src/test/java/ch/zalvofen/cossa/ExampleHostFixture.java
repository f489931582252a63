/*
 * Starts everything the tests need once, in the static initializer: it loads
 * example/host.properties, starts an OpenID provider and a KLP service on system-chosen ports, and
 * starts the host on a copy of the configuration pointed at them with port 0, keeping the host's
 * URL in BASE. The static helpers then send form posts and authorization requests to BASE, read
 * redirect parameters and JSON bodies, and verify signed tokens. Since this runs on first use of
 * any member, a failure here surfaces as ExceptionInInitializerError for the first test and makes
 * the class unusable for the rest of the run.
 */
package ch.zalvofen.cossa;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;

import host.ExampleHost;

import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.minidev.json.JSONObject;

import standin.KlpService;
import standin.OpenIdProvider;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example host with its example configuration, and the stand-ins on free ports, started once
 * for all tests; and the HTTP calls the tests make to it.
 */
final class ExampleHostFixture {

    /**
     * Grant type and token type identifiers the token-exchange helper and tests send.
     */
    static final String TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";
    static final String ID_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:id_token";
    static final String REFRESH_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:refresh_token";
    /**
     * The redirect URI the tests send and compare against Location headers.
     */
    static final String CALLBACK = "http://localhost:9000/callback";
    /**
     * Holds the file's values unchanged (ports are set on a clone), so AuthorizationServerTest can
     * init from it directly.
     */
    static final Properties CONFIG = new Properties();
    static final OpenIdProvider PROVIDER;
    private static final String BASE;
    /**
     * Redirects are not followed, so tests see the 302 and its Location header.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    static {
        try (Reader reader = Files.newBufferedReader(Path.of("example/host.properties"))) {
            CONFIG.load(reader);
            // Port 0 means a free port chosen by the system.
            PROVIDER = new OpenIdProvider(0);
            final KlpService klp = new KlpService(0, Path.of(CONFIG.getProperty("klp.dataFile")), CONFIG.getProperty("klp.user"), CONFIG.getProperty("klp.password"));
            // A clone, so the overrides below do not alter CONFIG.
            final Properties config = (Properties) CONFIG.clone();
            config.setProperty("host.port", "0");
            // Token verification is pointed at the provider's discovery document.
            config.setProperty("IdTokenVerification.well_known_url", PROVIDER.issuer() + "/.well-known/openid-configuration");
            config.setProperty("PolicyVerification.klpURL", "http://localhost:" + klp.port() + "/klp");
            // start returns the port actually bound.
            BASE = "http://localhost:" + new ExampleHost(config).start();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ExampleHostFixture() {
    }

    static String idToken(final String subject, final String audience) throws Exception {
        return PROVIDER.issueIdToken(subject, "loa-2", audience);
    }

    /**
     * A token exchange by client mobile-app; more form parameters as name, value pairs.
     */
    static HttpResponse<String> exchange(final String subjectToken, final String subjectTokenType, final String scope, final String... more) throws Exception {
        // Fixed fields first; more pairs are appended and, by how pairs works, replace a fixed
        // field of the same name.
        final List<String> form = new java.util.ArrayList<>(List.of("grant_type", TOKEN_EXCHANGE, "subject_token", subjectToken,
                "subject_token_type", subjectTokenType, "scope", scope));
        form.addAll(List.of(more));
        return post("/oauth/token", "mobile-app:mobile-secret", form.toArray(String[]::new));
    }

    /**
     * Parameters given as name, value pairs.
     */
    static Map<String, List<String>> pairs(final String... namesAndValues) {
        // Keeps insertion order; a repeated name keeps its last value, e.g. pairs("a", "1", "a",
        // "2") gives a=[2], and an odd count fails on the missing value.
        final Map<String, List<String>> parameters = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            parameters.put(namesAndValues[i], List.of(namesAndValues[i + 1]));
        }
        return parameters;
    }

    static HttpResponse<String> post(final String path, final String basicCredentials, final String... form) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(URLUtils.serializeParameters(pairs(form))));
        if (basicCredentials != null) {
            // Basic header of Base64 "client:secret".
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(basicCredentials.getBytes()));
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * An authorization request with the query (name, value pairs); null cookie for a new session.
     */
    static HttpResponse<String> authorize(final String cookie, final String... query) throws Exception {
        // A GET with the pairs serialized as the query.
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + "/oauth/authorize?" + URLUtils.serializeParameters(pairs(query))));
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The parameters of the redirect's query or fragment.
     */
    static Map<String, List<String>> redirectParameters(final HttpResponse<String> response) {
        final URI location = URI.create(response.headers().firstValue("Location").orElseThrow());
        // The query for code responses, the fragment for implicit ones; a response without
        // Location throws.
        return URLUtils.parseParameters(location.getRawQuery() != null ? location.getRawQuery() : location.getRawFragment());
    }

    static JSONObject json(final HttpResponse<String> response) throws Exception {
        return JSONObjectUtils.parse(response.body());
    }

    /**
     * The claims of a token that the example's signing key verifies.
     */
    static JWTClaimsSet verifiedClaims(final String token) throws Exception {
        final SignedJWT jwt = SignedJWT.parse(token);
        // The assertion fails the test if the signature does not verify with the key in
        // example/signing-key.json.
        assertTrue(jwt.verify(new RSASSAVerifier(RSAKey.parse(Files.readString(Path.of("example/signing-key.json"))))));
        return jwt.getJWTClaimsSet();
    }
}
