/*
 * Runs after authentication and reads the subject, ACR, application and the optional KLP profile
 * and expected profile ID from the existing session. It posts them as JSON with Basic
 * authentication to the configured KLP URL and keeps only the profiles that the response marks
 * valid. A single valid profile becomes the user ID with result ok and is stored as the selected
 * profile; none or several set an error result plus error attributes in the session. init must run
 * first, because it builds the nested handler that process delegates to, and it fails when a
 * required property is blank or the URL is malformed.
 */
package ch.zalvofen.cossa;

import ch.zalvofen.cossa.klp.KLPProfile;
import ch.zalvofen.cossa.klp.KLPRequest;
import ch.zalvofen.cossa.klp.KLPResponse;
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

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Verifies policies via klp service and store profile for a call of the policy api.
 * Before this an authenticated session must exist.
 */
@Slf4j
public class CallPolicyVerificationAPI extends AuthState {
    /**
     * Property names read by init; all four are required, the URL must parse as a URL, and the
     * flag is parsed as a boolean.
     */
    public static final String PROPERTY_KLP_URL = "klpURL";
    public static final String PROPERTY_EVALUATE_POLICIES_FOR_ALL_PROFILES = "evaluatePoliciesForAllProfiles";
    public static final String PROPERTY_BASIC_AUTH_USERNAME = "basicAuthUsername";
    public static final String PROPERTY_BASIC_AUTH_PASSWORD = "basicAuthPassword";
    /**
     * Built once in init and shared by every process call; after construction it holds no
     * per-request state.
     */
    private RequestHandler requestHandler;

    @Override
    public void init(Properties properties) throws BadConfigurationException {
        super.init(properties);

        String klpURL = properties.getProperty(PROPERTY_KLP_URL);
        String evaluatePoliciesForAllProfiles = properties.getProperty(PROPERTY_EVALUATE_POLICIES_FOR_ALL_PROFILES);
        String basicAuthUsername = properties.getProperty(PROPERTY_BASIC_AUTH_USERNAME);
        String basicAuthPassword = properties.getProperty(PROPERTY_BASIC_AUTH_PASSWORD);
        // HttpClients.create receives the whole property set, not a prefixed subset.
        requestHandler = new RequestHandler(HttpClients.create(properties), klpURL, evaluatePoliciesForAllProfiles, basicAuthUsername, basicAuthPassword);

        log.info("Initialized CallPolicyVerificationAPI [klpURL={}]", klpURL);
    }

    @Override
    public void process(AuthRequest request, AuthResponse response) throws AuthStateException {
        long start = System.currentTimeMillis();
        requestHandler.handleRequest(request, response);
        log.debug("CallPolicyVerificationAPI done with result \"{}\" in {}ms.", response.getResult(), System.currentTimeMillis() - start);
    }

    /**
     * Lombok's generated no-argument constructor leaves every field except objectMapper unset, so
     * only the validating constructor yields a usable handler.
     */
    @NoArgsConstructor
    static class RequestHandler {
        private HttpClient httpClient;
        private URL klpUrl;
        /**
         * Serializes KLPRequest into the POST body and parses the reply into KLPResponse; one
         * instance serves all requests.
         */
        private final ObjectMapper objectMapper = new ObjectMapper();
        private boolean evaluatePoliciesForAllProfiles;
        /**
         * Complete header value including the "Basic " prefix, computed once in the constructor.
         */
        private String encodedAuthHeader;

        RequestHandler(HttpClient httpClient, String klpUrlString, String evaluatePoliciesForAllProfiles, String basicAuthUsername,
                       String basicAuthPassword) throws BadConfigurationException {
            // Checks run in the order URL, flag, username, password, so the first problem found is
            // the one reported.
            this.klpUrl = toURLOrThrow(klpUrlString);
            this.httpClient = httpClient;

            if (StringUtils.isBlank(evaluatePoliciesForAllProfiles)) {
                throw new BadConfigurationException("Property \"%s\" missing".formatted(PROPERTY_EVALUATE_POLICIES_FOR_ALL_PROFILES));
            }
            // Blank values are rejected above, but any non-blank text other than "true" (in any
            // case) parses as false; for example, "yes" gives false.
            this.evaluatePoliciesForAllProfiles = Boolean.parseBoolean(evaluatePoliciesForAllProfiles);

            if (StringUtils.isBlank(basicAuthUsername)) {
                throw new BadConfigurationException("Property \"%s\" missing".formatted(PROPERTY_BASIC_AUTH_USERNAME));
            }

            if (StringUtils.isBlank(basicAuthPassword)) {
                throw new BadConfigurationException("Property \"%s\" missing".formatted(PROPERTY_BASIC_AUTH_PASSWORD));
            }

            this.encodedAuthHeader = encodedAuthorizationHeader(basicAuthUsername, basicAuthPassword);
        }

        void handleRequest(AuthRequest request, AuthResponse response) throws AuthStateException {
            try {
                // getSession(false) does not create a session, so a request without one ends in
                // AuthStateException instead of getting a fresh, empty session.
                NevisSession session = request.getSession(false);

                if (session == null) {
                    log.warn("No session found.");
                    throw new AuthStateException("No session found.");
                }

                String subject = SessionUtil.safeExtract(session, Constants.SESSION_ATTRIBUTE_SUBJECT);
                String acr = SessionUtil.safeExtract(session, Constants.SESSION_ATTRIBUTE_ACR);
                String application = SessionUtil.safeExtract(session, Constants.SESSION_ATTRIBUTE_APPLICATION);
                // These two attributes are read directly and may be null; they are passed to
                // KLPRequest as they are, null included.
                String authorizationProfileOrNull = session.getAttribute(Constants.SESSION_ATTRIBUTE_KLP_PROFILE);
                String profileIdOrNull = session.getAttribute(Constants.SESSION_ATTRIBUTE_EXPECTED_PROFILE_ID);

                KLPRequest klpRequest = new KLPRequest(
                        subject,
                        profileIdOrNull,
                        acr,
                        evaluatePoliciesForAllProfiles,
                        application,
                        authorizationProfileOrNull);

                log.debug("Publishing request to klp. [url={}, request={}]", klpUrl, klpRequest);

                String klpResponseAsString = fetchKLPResponse(klpRequest);
                // Jackson's parsing failures are IOExceptions, so a malformed KLP body is reported
                // as a fetch failure below.
                KLPResponse klpResponse = objectMapper.readValue(klpResponseAsString, KLPResponse.class);

                log.debug("Received response from klp. [response={}]", klpResponse);

                // The number of valid profiles picks the branch: 0 gives no_valid_profile, 2 or
                // more give multiple_profiles, and exactly 1 gives success.
                List<KLPProfile> validProfiles = klpResponse.profiles().stream()
                        .filter(KLPProfile::isValid)
                        .toList();

                if (validProfiles.isEmpty()) {
                    response.setResult(Constants.ERROR_NO_VALID_PROFILE);
                    session.setAttribute(Constants.SESSION_ATTRIBUTE_ERROR, Constants.ERROR_NO_VALID_PROFILE);
                    session.setAttribute(Constants.SESSION_ATTRIBUTE_ERROR_DESCRIPTION, Constants.ERROR_DESCRIPTION_NO_VALID_PROFILE);
                } else {
                    // Only the valid profiles count: one valid and one invalid profile selects the
                    // valid one.
                    if (validProfiles.size() > 1) {
                        response.setResult(Constants.ERROR_MULTIPLE_PROFILES);
                        session.setAttribute(Constants.SESSION_ATTRIBUTE_ERROR, Constants.ERROR_MULTIPLE_PROFILES);
                        session.setAttribute(Constants.SESSION_ATTRIBUTE_ERROR_DESCRIPTION, Constants.ERROR_DESCRIPTION_MULTIPLE_PROFILES);
                        // The unfiltered KLP response text is stored, so the saved list also
                        // contains the invalid profiles.
                        session.setAttribute(Constants.SESSION_ATTRIBUTE_AVAILABLE_PROFILES, klpResponseAsString);
                    } else {
                        // Here exactly one valid profile exists, so entry 0 of the valid ones is it.
                        session.setAttribute(Constants.SESSION_ATTRIBUTE_SELECTED_PROFILE_ID, validProfiles.get(0).profileId());
                        // The profile ID, not the subject, becomes the user ID of the
                        // authentication response.
                        response.setUserId(validProfiles.get(0).profileId());
                        response.setResult(Constants.RESPONSE_RESULT_OK);
                    }
                }

            } catch (SessionException e) {
                // Session, I/O and unexpected runtime failures are each wrapped in
                // AuthStateException with a distinct message and the original cause.
                throw new AuthStateException("Could not retrieve session", e);
            } catch (IOException e) {
                throw new AuthStateException("Failed to fetch from KLP", e);
            } catch (RuntimeException e) {
                throw new AuthStateException("Processing error", e);
            }
        }

        /**
         * Posts the JSON-serialized request with the precomputed Basic header and returns the
         * response body as a string.
         */
        private String fetchKLPResponse(KLPRequest request) throws IOException {
            return Http.post()
                    .url(klpUrl)
                    .entity(Http.entity().content(objectMapper.writeValueAsString(request)).build())
                    .header("Content-Type", "application/json")
                    .header("Authorization", encodedAuthHeader).build()
                    .send(httpClient)
                    .bodyAsString();
        }

        /**
         * Encodes username:password in UTF-8 as Base64 after "Basic "; user "user" and password
         * "pw" give "Basic dXNlcjpwdw==".
         */
        private static String encodedAuthorizationHeader(String basicAuthUsername, String basicAuthPassword) {
            return "Basic " + Base64.getEncoder().encodeToString((basicAuthUsername + ":" + basicAuthPassword).getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Malformed URLs surface as configuration errors at init time rather than at the first
         * request.
         */
        private URL toURLOrThrow(String url) throws BadConfigurationException {
            try {
                return new URL(url);
            } catch (MalformedURLException e) {
                throw new BadConfigurationException("Invalid URL", e);
            }
        }
    }

}
