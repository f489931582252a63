/*
 * An authentication state that validates an OpenID Connect ID token held in the session. On
 * success it writes the token's subject, ACR and audiences back to the session. init builds a
 * RequestHandler around a DefaultValidatorProvider, and process only delegates to it, so init must
 * run first. The provider fetches the provider metadata and JWK set from the well-known URL on
 * first use and caches both. It fetches the JWK set again when no cached key matches a token.
 */
package ch.zalvofen.cossa;

import ch.nevis.esauth.BadConfigurationException;
import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.auth.engine.AuthState;
import ch.nevis.esauth.auth.engine.AuthStateException;
import ch.nevis.esauth.util.httpclient.api.Http;
import ch.nevis.esauth.util.httpclient.api.HttpClient;
import ch.nevis.esauth.util.httpclient.api.HttpClients;
import ch.nevis.session.NevisSession;
import ch.nevis.session.SessionException;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IdTokenVerification extends AuthState {

    /**
     * Nothing is fetched from this URL during init. A bad value therefore shows up only when the
     * first request is validated.
     */
    public static final String PROPERTY_WELL_KNOWN_URL = "well_known_url";

    /**
     * Assigned only in init. process called before init would dereference null.
     */
    private RequestHandler requestHandler;


    @Override
    public void init(Properties properties) throws BadConfigurationException {
        super.init(properties);

        final String wellKnownUrl = properties.getProperty(PROPERTY_WELL_KNOWN_URL);
        // The HTTP client is built from the same properties, so its settings come from this
        // state's configuration.
        requestHandler = new RequestHandler(new DefaultValidatorProvider(wellKnownUrl, HttpClients.create(properties)));

        log.info("Initialized IdTokenVerification [wellKnownUrl={}]", wellKnownUrl);
    }

    public void process(AuthRequest request, AuthResponse response) throws AuthStateException {

        // The elapsed time is used only for the debug log line.
        final long start = System.currentTimeMillis();
        requestHandler.handleRequest(request, response);
        log.debug("IdTokenVerification done with result \"{}\" in {}ms.", response.getResult(), System.currentTimeMillis() - start);
    }

    @AllArgsConstructor
    static class RequestHandler {

        private final ValidatorProvider validatorProvider;

        /**
         * The request ends in one of three ways. The result is OK and the claims are stored. Or
         * the result is invalid_grant and error attributes are set on the session. Or an
         * AuthStateException is thrown for a missing session or attribute, a session failure, or a
         * runtime error.
         */
        void handleRequest(final AuthRequest request, final AuthResponse response) throws AuthStateException {
            try {
                final NevisSession session = request.getSession(false);
                if (session == null) {
                    log.warn("No session found.");
                    throw new AuthStateException("No session found.");
                }

                // The token-exchange audience becomes the client ID, and the validator requires it
                // among the ID token's audiences.
                final ClientID clientID = new ClientID(session.getAttribute(Constants.SESSION_ATTRIBUTE_TOKEN_EXCHANGE_AUDIENCE));

                final String idTokenString = SessionUtil.safeExtract(session, Constants.SESSION_ATTRIBUTE_ID_TOKEN);

                log.debug("Validating id token");

                final IDTokenClaimsSet claims;
                try {
                    final JWT idToken = JWTParser.parse(idTokenString);
                    final Algorithm alg = idToken.getHeader().getAlgorithm();
                    // The header algorithm is only a hint. The provider may replace it with one
                    // the issuer advertises.
                    final JWSAlgorithm jwsAlg = JWSAlgorithm.parse(alg.getName());
                    log.debug("validating idToken with algorithm {} and clientId {}", jwsAlg.getName(), clientID);
                    final IDTokenValidator validator = validatorProvider.provide(clientID, jwsAlg);
                    // Passing a null nonce means no nonce is checked. An AuthStateException from
                    // provide is not caught here and propagates.
                    claims = validator.validate(idToken, null);
                } catch (ParseException | BadJOSEException | JOSEException e) {
                    // Parse, signature and standard claim failures are all reported as
                    // invalid_grant with the same description, and the method returns without
                    // setting OK.
                    response.setResult(Constants.ERROR_INVALID_GRANT);
                    session.setAttribute(Constants.SESSION_ATTRIBUTE_ERROR, Constants.ERROR_INVALID_GRANT);
                    session.setAttribute(Constants.SESSION_ATTRIBUTE_ERROR_DESCRIPTION, Constants.ERROR_DESCRIPTION_ID_TOKEN_INVALID);
                    log.info("Validating id token failed: {}", e.getMessage());
                    return;
                }

                log.debug("Validation succeeded. Found claims: \"{}\"", claims);

                // These checks go beyond the validator's: the subject, ACR, expiry and issue time
                // must all be present.
                if (!isClaimsValid(claims)) {
                    response.setResult(Constants.ERROR_INVALID_GRANT);
                    session.setAttribute(Constants.SESSION_ATTRIBUTE_ERROR, Constants.ERROR_INVALID_GRANT);
                    session.setAttribute(Constants.SESSION_ATTRIBUTE_ERROR_DESCRIPTION, Constants.ERROR_DESCRIPTION_ID_TOKEN_INVALID);
                    log.info("IdToken contains invalid claims");
                    return;
                }

                session.setAttribute(Constants.SESSION_ATTRIBUTE_SUBJECT, claims.getSubject().toString());
                // This cannot be null here, because isClaimsValid rejected any token without an
                // ACR.
                session.setAttribute(Constants.SESSION_ATTRIBUTE_ACR, claims.getACR().toString());
                // Multiple audiences are joined with commas. For example, ["app", "api"] is stored
                // as "app,api".
                final String audiences = claims.getAudience()
                        .stream()
                        .map(Identifier::toString)
                        .collect(Collectors.joining(","));
                session.setAttribute(Constants.SESSION_ATTRIBUTE_AUDIENCE, audiences);
                response.setResult(Constants.RESPONSE_RESULT_OK);

            } catch (SessionException e) {
                throw new AuthStateException("Could not retrieve session", e);
            } catch (RuntimeException e) {
                // Unchecked failures, such as those from claim access or session writes, are
                // wrapped so the caller sees only AuthStateException.
                throw new AuthStateException("Processing error", e);
            }
        }

        /**
         * Both comparisons are strict and allow no clock tolerance. An issue time equal to the
         * current millisecond fails before(now), and an expiry equal to it fails after(now).
         * Either case rejects the token.
         */
        private boolean isClaimsValid(IDTokenClaimsSet claims) {
            final Date now = Date.from(Instant.now());
            return claims != null && claims.getSubject() != null && claims.getACR() != null &&
                    claims.getExpirationTime() != null && claims.getExpirationTime().after(now) &&
                    claims.getIssueTime() != null && claims.getIssueTime().before(now);
        }
    }

    /**
     * The handler depends only on this interface, so any implementation can be passed to its
     * constructor.
     */
    @FunctionalInterface
    interface ValidatorProvider {
        IDTokenValidator provide(ClientID clientID, JWSAlgorithm algorithm) throws AuthStateException;
    }

    @RequiredArgsConstructor
    static class DefaultValidatorProvider implements ValidatorProvider {

        private final String wellKnownUrl;
        private final HttpClient httpClient;
        /**
         * Loaded lazily, and replaced by selectKeys when no cached key matches.
         */
        private JWKSet jwkSet;
        /**
         * Loaded once and then kept. It supplies the issuer and the JWK set URI.
         */
        private OIDCProviderMetadata oidcProviderMetadata;

        @Override
        public IDTokenValidator provide(final ClientID clientID, final JWSAlgorithm algorithm) throws AuthStateException {
            try {
                ensureData();
                // The validator enforces the chosen algorithm, which may differ from the token's
                // own header.
                final JWSAlgorithm expectedAlgorithm = selectExpectedAlgorithm(algorithm);
                log.debug("Providing IDTokenValidator with issuer={}, clientID={}, algorithm={}", oidcProviderMetadata.getIssuer(), clientID, expectedAlgorithm);
                // No JWE key selector is given, so only signed tokens are handled.
                return new IDTokenValidator(
                        oidcProviderMetadata.getIssuer(),
                        clientID,
                        new JWSVerificationKeySelector<>(expectedAlgorithm, this::selectKeys),
                        null
                );
            } catch (IOException | ParseException | com.nimbusds.oauth2.sdk.ParseException e) {
                throw new AuthStateException("Failed to provide validator", e);
            }
        }

        /**
         * Rules: with no advertised list, the header algorithm is used. If the header algorithm is
         * advertised and is not "none", it is used. Otherwise the first advertised algorithm other
         * than "none" is used, or RS256 if there is none. For example, advertised [none, RS256]
         * with an ES256 token selects RS256, so that token fails verification.
         */
        private JWSAlgorithm selectExpectedAlgorithm(final JWSAlgorithm algorithm) {
            final List<JWSAlgorithm> supportedAlgs = oidcProviderMetadata.getIDTokenJWSAlgs();
            if (supportedAlgs == null || supportedAlgs.isEmpty()) {
                return algorithm;
            }
            if (supportedAlgs.contains(algorithm) && !Algorithm.NONE.getName().equals(algorithm.getName())) {
                return algorithm;
            }
            return supportedAlgs.stream()
                    .filter(alg -> !Algorithm.NONE.getName().equals(alg.getName()))
                    .findFirst()
                    .orElse(JWSAlgorithm.RS256);
        }

        /**
         * Metadata must load before the JWK set, because loadJWKSet reads its URI from it. A
         * failed load leaves the field null, so the next call retries only what is missing.
         */
        private synchronized void ensureData() throws IOException, ParseException, com.nimbusds.oauth2.sdk.ParseException {
            if (oidcProviderMetadata == null) {
                oidcProviderMetadata = loadOIDCProviderMetadata();
            }
            if (jwkSet == null) {
                jwkSet = loadJWKSet();
            }
        }

        /**
         * The keys of the cached JWK set that the selector matches. When none matches, as after
         * the provider rotated its keys, the set is loaded anew.
         */
        private synchronized List<JWK> selectKeys(final JWKSelector selector, final SecurityContext context) throws KeySourceException {
            // A key ID unknown to the cache triggers one fetch. If the fresh set still has no
            // match, an empty list is returned and the verifier rejects the token.
            if (selector.select(jwkSet).isEmpty()) {
                try {
                    // If the reload throws, the field keeps the previous set.
                    jwkSet = loadJWKSet();
                } catch (IOException | ParseException e) {
                    throw new KeySourceException("Failed to reload the JWK set", e);
                }
            }
            return selector.select(jwkSet);
        }

        private JWKSet loadJWKSet() throws ParseException, IOException {
            final URI jwkSetUri = oidcProviderMetadata.getJWKSetURI();
            log.info("retrieving jwkSet from {}.", jwkSetUri);
            // The body is parsed as is. Content that is not a JWK set surfaces as a
            // ParseException.
            final String httpResponse = Http.get().url(jwkSetUri).build().send(httpClient).bodyAsString();
            return JWKSet.parse(httpResponse);
        }

        private OIDCProviderMetadata loadOIDCProviderMetadata() throws IOException, com.nimbusds.oauth2.sdk.ParseException {
            log.info("retrieving oidcProviderMetadata from {}.", wellKnownUrl);
            final String bodyAsString = Http.get().url(wellKnownUrl).build().send(httpClient).bodyAsString();
            // Parse failures here are the OAuth SDK's ParseException, which provide catches
            // separately from java.text.ParseException.
            return OIDCProviderMetadata.parse(bodyAsString);
        }

    }


}
