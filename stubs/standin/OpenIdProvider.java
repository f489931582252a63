// Stand-in for the OpenID provider that IdTokenVerification's well_known_url names, which can't be
// had here: it serves its metadata and JWKS, and issues a signed ID token for a given subject, acr
// and audience, as the provider does after a login.
package standin;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OpenIdProvider {

    private volatile RSAKey key;
    private final HttpServer server;
    private final String issuer;

    /**
     * Starts the provider on localhost at the port (0: a free one), with a new signing key.
     */
    public OpenIdProvider(final int port) throws IOException, JOSEException {
        rotateKey();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        issuer = "http://localhost:" + server.getAddress().getPort();
        final OIDCProviderMetadata metadata = new OIDCProviderMetadata(new Issuer(issuer), List.of(SubjectType.PUBLIC), URI.create(issuer + "/jwks"));
        metadata.setIDTokenJWSAlgs(List.of(JWSAlgorithm.RS256));
        server.createContext("/.well-known/openid-configuration", exchange -> reply(exchange, 200, metadata.toJSONObject().toJSONString()));
        server.createContext("/jwks", exchange -> reply(exchange, 200, new JWKSet(key.toPublicJWK()).toString()));
        server.createContext("/id_token", exchange -> {
            final Map<String, List<String>> query = URLUtils.parseParameters(exchange.getRequestURI().getRawQuery());
            try {
                reply(exchange, 200, issueIdToken(first(query, "sub"), first(query, "acr"), first(query, "aud")));
            } catch (JOSEException e) {
                reply(exchange, 500, e.getMessage());
            }
        });
        server.start();
    }

    /**
     * Replaces the signing key with a new one, which the JWKS serves from then on.
     */
    public void rotateKey() throws JOSEException {
        key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
    }

    public String issuer() {
        return issuer;
    }

    /**
     * An ID token of this provider, valid for five minutes; a null acr is left out.
     */
    public String issueIdToken(final String subject, final String acr, final String audience) throws JOSEException {
        final Instant now = Instant.now();
        final JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .issuer(issuer)
                .subject(subject)
                .audience(audience)
                .claim("acr", acr)
                .issueTime(Date.from(now.minusSeconds(1)))
                .expirationTime(Date.from(now.plusSeconds(300)))
                .build();
        final SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    public void stop() {
        server.stop(0);
    }

    private static String first(final Map<String, List<String>> query, final String name) {
        return query.containsKey(name) ? query.get(name).get(0) : null;
    }

    static void reply(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
