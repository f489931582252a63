/*
 * Implements an OAuth2 token-exchange step as an authentication-engine state. process checks the
 * request parameters and authenticates the client against the configured metadata source. It then
 * checks the client's token-exchange flag and registered scopes. From there it either hands
 * refresh-token exchanges to another path or stores the subject token and client details in the
 * session and answers OK. Validation failures put an error code on the response result and error
 * attributes in the session, which handleError turns into an OAuth2 token error response. Because
 * process registers this state as a finisher, finish later generates the tokens, strips the
 * request's session attributes and invalidates the session.
 */
package ch.zalvofen.cossa;

import ch.nevis.esauth.BadConfigurationException;
import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.auth.engine.AuthState;
import ch.nevis.esauth.auth.engine.AuthStateException;
import ch.nevis.esauth.auth.engine.PropagationScope;
import ch.nevis.esauth.auth.states.oauth2.Client;
import ch.nevis.esauth.auth.states.oauth2.Configuration;
import ch.nevis.esauth.auth.states.oauth2.ScopeMetadata;
import ch.nevis.esauth.auth.states.oauth2.datasource.DataSourceException;
import ch.nevis.esauth.auth.states.oauth2.util.OAuth2Utils;
import ch.nevis.esauth.auth.states.oauth2.util.ResponseCreationException;
import ch.nevis.esauth.auth.states.oauth2.util.TokenEndpointUtils;
import ch.nevis.esauth.sess.Session;
import ch.nevis.esauth.util.json.JsonUtil;
import ch.nevis.session.NevisSession;
import ch.nevis.session.SessionException;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * The three engine entry points only delegate to the RequestHandler built in init, so init must
 * run first; otherwise requestHandler is still null.
 */
@Slf4j
public class TokenExchangeEndpoint extends AuthState {

    // request parameters
    public static final String REQUEST_ARG_GRANT_TYPE = "grant_type";
    public static final String REQUEST_ARG_SUBJECT_TOKEN = "subject_token";
    public static final String REQUEST_ARG_SUBJECT_TOKEN_TYPE = "subject_token_type";
    public static final String REQUEST_ARG_CLIENT_ID = "client_id";
    public static final String REQUEST_ARG_CLIENT_SECRET = "client_secret";
    public static final String REQUEST_ARG_SCOPE = "scope";
    /**
     * Optional parameter: it is copied into the session only when it is not blank, and it is never
     * validated.
     */
    public static final String REQUEST_ARG_EXPECTED_PROFILE_ID = "expected_profile_id";

    /**
     * Only these two values pass the subject_token_type check; an ID token continues the exchange
     * here, while a refresh token is handed off without touching the session attributes.
     */
    public static final String SUBJECT_TOKEN_TYPE_ID_TOKEN = "urn:ietf:params:oauth:token-type:id_token";
    public static final String SUBJECT_TOKEN_TYPE_REFRESH_TOKEN = "urn:ietf:params:oauth:token-type:refresh_token";

    /**
     * Membership is an exact, case-sensitive string match against this immutable set.
     */
    public static final Set<String> SUPPORTED_SUBJECT_TOKEN_TYPES = Set.of(
            SUBJECT_TOKEN_TYPE_ID_TOKEN,
            SUBJECT_TOKEN_TYPE_REFRESH_TOKEN
    );

    /**
     * The only grant_type accepted; any other non-blank value yields an unsupported grant type
     * error rather than an invalid request error.
     */
    public static final String EXPECTED_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:token-exchange";

    /**
     * Keys read from the client's registered metadata: the allowed flag must be the string "true",
     * the audience is copied into the session as is, and a blank application falls back to
     * DEFAULT_APPLICATION.
     */
    public static final String CUSTOM_FIELD_TOKEN_EXCHANGE_ALLOWED = "tokenExchangeAllowed";
    public static final String CUSTOM_FIELD_TOKEN_EXCHANGE_AUDIENCE = "tokenExchangeAudience";
    public static final String CUSTOM_FIELD_TOKEN_EXCHANGE_APPLICATION = "klp_application";

    public static final String DEFAULT_APPLICATION = "cossa";

    /**
     * Assigned in init and shared by all calls on this state instance.
     */
    private RequestHandler requestHandler;

    @Override
    public void init(Properties cfg) throws BadConfigurationException {
        // The state's own name is passed in because the handler registers and removes that name as
        // a finisher state in the session.
        requestHandler =
                new RequestHandler(
                        new TokenGenerator(new DefaultRefreshTokenGenerator()),
                        getName(),
                        new Configuration(cfg));
    }

    public void process(AuthRequest request, AuthResponse response) throws AuthStateException {
        requestHandler.handleRequest(request, response);
    }

    public void finish(AuthRequest request, AuthResponse response) throws AuthStateException {
        requestHandler.finish(request, response);
    }

    public void handleError(AuthRequest request, AuthResponse response) {
        requestHandler.handleError(request, response);
    }

    @AllArgsConstructor
    static class RequestHandler {

        private final TokenGenerator tokenGenerator;
        private final String name;
        private final Configuration configuration;

        /**
         * Creates the auth session if needed, validates the raw parameters, and either records the
         * first validation error or goes on to client authentication and the client checks.
         */
        public void handleRequest(AuthRequest request, AuthResponse response) throws AuthStateException {
            try {
                final Session session = request.getAuthSession(true);
                // Registered before validation, and only the refresh-token path removes it again,
                // so every other outcome, including validation errors, leaves this state as
                // finisher.
                session.addFinisherState(name);
                final var requestParams = RequestParams.from(request);
                final var validationResult = validateRequestParams(requestParams);
                // A present error is written to both the response result and the session; the
                // following isEmpty check ensures the valid-parameter path never runs after an
                // error was written.
                validationResult.ifPresent(validationError -> {
                    writeValidationError(validationError, response, session);
                    log.debug("invalid request args [request={}}, validationError={}]", requestParams, validationError);
                });

                if (validationResult.isEmpty()) {
                    log.debug("successfully validated request params. {}", requestParams);
                    proceedWithValidParameters(request, response, requestParams, session);
                }
            } catch (ParseException | DataSourceException | SessionException | RuntimeException e) {
                throw new AuthStateException("processing failed", e);
            }
        }

        public void finish(AuthRequest request, AuthResponse response) throws AuthStateException {
            log.debug("Finishing request by generating tokens.");
            try {
                // The token request is parsed again from the same request because nothing from
                // process is kept on the handler.
                final TokenRequest tokenRequest = OAuth2Utils.parseTokenRequest(request);
                tokenGenerator.generateTokens(request, response, tokenRequest, configuration);
                final NevisSession session = request.getSession(false);
                // Removal goes through the iterator, and every attribute not prefixed with
                // "ch.nevis.session" is dropped, including the ID token, client ID and error
                // attributes written during process.
                for(Iterator<String> iter = session.getAttributeNamesIterator(); iter.hasNext();) {
                    String eachAttributeName = iter.next();
                    if(!eachAttributeName.startsWith("ch.nevis.session")) {
                        iter.remove();
                    }
                }

                TokenEndpointUtils.makeSureSessionIsInvalidated(response);
                log.debug("Successfully finished");
            } catch (ResponseCreationException | ParseException | RuntimeException | SessionException e) {
                log.error("An unexpected Exception occurred.", e);
                try {
                    TokenEndpointUtils.prepareTokenErrorResponse(response, OAuth2Error.SERVER_ERROR);
                    TokenEndpointUtils.makeSureSessionIsInvalidated(response);
                } catch (ResponseCreationException ex) {
                    throw new AuthStateException(ex.getMessage(), ex);
                }
            }
        }

        /**
         * Rebuilds the error from the attributes written by writeValidationError; on the
         * invalid-client path only the error code is set, so the description read here is whatever
         * the session holds for it.
         */
        public void handleError(AuthRequest request, AuthResponse response) {
            try {
                log.info("Handling Error");
                final NevisSession session = request.getSession(false);
                final String error = session.getAttribute(Constants.SESSION_ATTRIBUTE_ERROR);
                final String errorDescription = session.getAttribute(Constants.SESSION_ATTRIBUTE_ERROR_DESCRIPTION);
                // The HTTP status is 400 for every error code, invalid_client included.
                ErrorObject errorObject = new ErrorObject(error, errorDescription, HTTPResponse.SC_BAD_REQUEST);

                final String serializedAvailableProfiles = session.getAttribute(Constants.SESSION_ATTRIBUTE_AVAILABLE_PROFILES);
                if (StringUtils.isNotBlank(serializedAvailableProfiles)) {
                    // setCustomParams returns an ErrorObject, which is kept so the profiles value
                    // appears as an extra parameter in the serialized error.
                    errorObject = errorObject.setCustomParams(Map.of(Constants.ERROR_OBJECT_PROFILES_PARAM, serializedAvailableProfiles));
                }

                final TokenErrorResponse errorResponse = new TokenErrorResponse(errorObject);
                OAuth2Utils.serializeToDirectResponse(errorResponse.toHTTPResponse(), response);
                TokenEndpointUtils.makeSureSessionIsInvalidated(response);
                log.info("response populated with error message {} and http status code {}", response.getContent(), response.getHttpStatusCode());
            } catch (SessionException | RuntimeException e) {
                try {
                    log.warn("Handle error failed", e);
                    TokenEndpointUtils.prepareTokenErrorResponse(response, OAuth2Error.SERVER_ERROR);
                    TokenEndpointUtils.makeSureSessionIsInvalidated(response);
                } catch (ResponseCreationException ex) {
                    log.error("Handle error failed", ex);
                }
            }

        }

        /**
         * An empty Optional from client authentication means the credentials did not match a
         * registered client, which sets invalid_client as result and error attribute without any
         * description.
         */
        private void proceedWithValidParameters(AuthRequest request, AuthResponse response, RequestParams validatedRequestParams, Session session) throws ParseException, DataSourceException {
            final TokenRequest tokenRequest = OAuth2Utils.parseTokenRequest(request);
            TokenEndpointUtils.authenticateClient(tokenRequest, configuration.getMetaDataSource())
                    .ifPresentOrElse(
                            client -> proceedWithAuthenticatedClient(request, response, validatedRequestParams, session, client),
                            () -> {
                                response.setResult(Constants.ERROR_INVALID_CLIENT);
                                session.setAttribute(Constants.SESSION_ATTRIBUTE_ERROR, Constants.ERROR_INVALID_CLIENT);
                            });
        }

        private void proceedWithAuthenticatedClient(AuthRequest request, AuthResponse response, RequestParams validatedRequestParams, Session session, Client client) {
            final ClientInformation clientInformation = client.information();
            final ClientMetadata metadata = clientInformation.getMetadata();
            // Optional.or runs the scope check only when the token-exchange flag passes, so a
            // client failing both reports only the flag error.
            validateTokenExchangeAllowed(metadata.getCustomField(CUSTOM_FIELD_TOKEN_EXCHANGE_ALLOWED))
                    .or(() -> validateScope(validatedRequestParams.scopes(), metadata.getScope()))
                    .ifPresentOrElse(
                            validationError -> {
                                log.warn("Token exchange not supported for client with id {}: {}", validatedRequestParams.clientId(), validationError);
                                writeValidationError(validationError, response, session);
                            },
                            () -> proceedWithValidatedClient(request, response, validatedRequestParams, session, clientInformation));
        }

        /**
         * Final branch after all checks pass: a refresh-token exchange removes this state as
         * finisher, so this state's finish does not generate tokens for it, and returns the
         * refresh result instead of OK.
         */
        private void proceedWithValidatedClient(AuthRequest request, AuthResponse response, RequestParams validatedRequestParams, Session session, ClientInformation clientInformation) {
            if (SUBJECT_TOKEN_TYPE_REFRESH_TOKEN.equals(validatedRequestParams.subjectTokenType)) {
                log.info("Received refresh token request");
                session.removeFinisherState(name);
                response.setResult(Constants.RESPONSE_REFRESH_TOKEN);
            } else {
                // Only the ID-token branch propagates client and scope data and fills the session
                // for token generation in finish.
                propagateScopes(clientInformation, request, response);
                final ClientMetadata metadata = clientInformation.getMetadata();
                // The cast requires the custom field to be a String; any other type throws
                // ClassCastException, which handleRequest wraps into AuthStateException.
                final String application = (String) metadata.getCustomField(CUSTOM_FIELD_TOKEN_EXCHANGE_APPLICATION);
                session.setAttribute(Constants.SESSION_ATTRIBUTE_APPLICATION, StringUtils.isBlank(application) ? DEFAULT_APPLICATION : application);
                // Stored under the ID token attribute because this branch is reached only when
                // subject_token_type is the ID token type.
                session.setAttribute(Constants.SESSION_ATTRIBUTE_ID_TOKEN, validatedRequestParams.subjectToken());
                session.setAttribute(Constants.SESSION_ATTRIBUTE_TOKEN_EXCHANGE_AUDIENCE, (String) metadata.getCustomField(CUSTOM_FIELD_TOKEN_EXCHANGE_AUDIENCE));
                session.setAttribute(Constants.SESSION_ATTRIBUTE_CLIENT_ID, validatedRequestParams.clientId());
                // Exact element match on the split scopes: "openid offline_access" gives "true",
                // while "openid offline_access_x" gives "false".
                session.setAttribute(Constants.SESSION_ATTRIBUTE_CREATE_REFRESH_TOKEN, Boolean.toString(validatedRequestParams.scopes().contains("offline_access")));
                // The raw scope parameter is stored unsplit, so repeated or extra spaces survive
                // here even though the validated list dropped them.
                session.setAttribute(Constants.SESSION_ATTRIBUTE_REQUESTED_SCOPE, request.getInArg(REQUEST_ARG_SCOPE));
                if (StringUtils.isNotBlank(validatedRequestParams.expectedProfileId())) {
                    session.setAttribute(Constants.SESSION_ATTRIBUTE_EXPECTED_PROFILE_ID, validatedRequestParams.expectedProfileId());
                }

                response.setResult(Constants.RESPONSE_RESULT_OK);
            }
        }

        /**
         * The same error code goes to the response result, which the engine acts on, and to the
         * session, from which handleError later rebuilds the OAuth2 error.
         */
        private static void writeValidationError(ValidationError validationError, AuthResponse response, NevisSession session) {
            response.setResult(validationError.error());
            session.setAttribute(Constants.SESSION_ATTRIBUTE_ERROR, validationError.error());
            session.setAttribute(Constants.SESSION_ATTRIBUTE_ERROR_DESCRIPTION, validationError.errorDescription());
        }

        /**
         * Checks run in a fixed order and the first failure is returned alone: a request missing
         * both grant_type and subject_token reports only the missing grant type.
         */
        private Optional<ValidationError> validateRequestParams(RequestParams requestParams) {
            if (StringUtils.isBlank(requestParams.grantType())) {
                return Optional.of(new ValidationError(Constants.ERROR_INVALID_REQUEST, Constants.ERROR_DESCRIPTION_GRANT_TYPE_MISSING));
            }
            if (!EXPECTED_GRANT_TYPE.equals(requestParams.grantType())) {
                return Optional.of(new ValidationError(Constants.ERROR_UNSUPPORTED_GRANT_TYPE, Constants.ERROR_DESCRIPTION_GRANT_TYPE_NOT_SUPPORTED));
            }

            if (StringUtils.isBlank(requestParams.subjectToken)) {
                return Optional.of(new ValidationError(Constants.ERROR_INVALID_REQUEST, Constants.ERROR_DESCRIPTION_SUBJECT_TOKEN_MISSING));
            }
            if (StringUtils.isBlank(requestParams.subjectTokenType)) {
                return Optional.of(new ValidationError(Constants.ERROR_INVALID_REQUEST, Constants.ERROR_DESCRIPTION_SUBJECT_TOKEN_TYPE_MISSING));
            }
            if (!SUPPORTED_SUBJECT_TOKEN_TYPES.contains(requestParams.subjectTokenType)) {
                return Optional.of(new ValidationError(Constants.ERROR_INVALID_REQUEST, Constants.ERROR_DESCRIPTION_SUBJECT_TOKEN_TYPE_NOT_SUPPORTED));
            }

            if (StringUtils.isBlank(requestParams.clientId)) {
                return Optional.of(new ValidationError(Constants.ERROR_INVALID_REQUEST, Constants.ERROR_DESCRIPTION_CLIENT_ID_MISSING));
            }
            if (StringUtils.isBlank(requestParams.clientSecret)) {
                return Optional.of(new ValidationError(Constants.ERROR_INVALID_REQUEST, Constants.ERROR_DESCRIPTION_CLIENT_SECRET_MISSING));
            }

            // splitScopes never returns null, so an absent or whitespace-only scope parameter
            // reaches this check as an empty list.
            if (requestParams.scopes() == null || requestParams.scopes().isEmpty()) {
                return Optional.of(new ValidationError(Constants.ERROR_INVALID_REQUEST, Constants.ERROR_DESCRIPTION_SCOPE_MISSING));
            }

            return Optional.empty();
        }

        /**
         * Only the exact String "true" passes; a Boolean true, "TRUE" or a missing field all yield
         * the unsupported grant type error.
         */
        private Optional<ValidationError> validateTokenExchangeAllowed(Object tokenExchangeAllowed) {
            return "true".equals(tokenExchangeAllowed)
                    ? Optional.empty()
                    : Optional.of(new ValidationError(Constants.ERROR_UNSUPPORTED_GRANT_TYPE, Constants.ERROR_DESCRIPTION_TOKEN_EXCHANGE_NOT_ALLOWED_FOR_CLIENT));
        }

        /**
         * Reports the first requested scope, in request order, that the client's registered scope
         * lacks: for requested "openid email" and registered "openid" the error names "email".
         */
        private Optional<ValidationError> validateScope(List<String> requestedScopes, Scope providedScope) {
            return requestedScopes.stream()
                    .filter(requestedScope -> !providedScope.contains(requestedScope))
                    .findFirst()
                    .map(unsupportedScope -> new ValidationError(Constants.ERROR_INVALID_SCOPE, Constants.ERROR_DESCRIPTION_UNSUPPORTED_SCOPE.formatted(unsupportedScope)));
        }

        /**
         * Propagates the client ID and metadata under "oauth2.client.", then every scope
         * configured in the metadata source under "oauth2.scope.<name>", regardless of which
         * scopes were requested.
         */
        private void propagateScopes(final ClientInformation client,
                                     final AuthRequest request,
                                     final AuthResponse response) {
            Objects.requireNonNull(request);
            Objects.requireNonNull(response);
            final PropagationScope propagationScope = configuration.getPropagationScope();
            Objects.requireNonNull(propagationScope);

            //OAuth2 client
            final Map<String, String> desc = new HashMap<>();
            desc.put("oauth2.client.id", client.getID().getValue());
            // Fills desc from the metadata JSON under the "oauth2.client.metadata" key prefix,
            // next to the client ID entry added above.
            JsonUtil.describe("oauth2.client.metadata", client.getMetadata().toJSONObject(), desc);
            for (String key : desc.keySet()) {
                propagationScope.propagate(key, desc.get(key), request, response);
            }

            //OAuth2 scope
            try {
                final Map<String, ScopeMetadata> scopeConfigurations = configuration.getMetaDataSource().getScopes();
                for (Map.Entry<String, ScopeMetadata> scopeConfiguration : scopeConfigurations.entrySet()) {
                    final var scopeMetadata = scopeConfiguration.getValue();
                    scopeMetadata.propagate(
                            request,
                            response,
                            propagationScope,
                            "oauth2.scope." + scopeConfiguration.getKey());
                }
            } catch (DataSourceException e) {
                // Rethrown unchecked because this runs inside the Optional callbacks;
                // handleRequest catches it as a RuntimeException and wraps it.
                throw new IllegalStateException("Failed to retrieve scopes", e);
            }
        }

    }


    /**
     * error is the OAuth2 error code used as response result; errorDescription becomes the error
     * description text.
     */
    record ValidationError(String error, String errorDescription) {
    }

    record RequestParams(
            String grantType,
            String subjectToken,
            String subjectTokenType,
            String clientId,
            String clientSecret,
            List<String> scopes,
            String expectedProfileId) {

        /**
         * Basic authentication wins: whenever its user ID is non-blank, client_id and
         * client_secret from the request arguments are ignored, even when present.
         */
        static RequestParams from(final AuthRequest request) {
            final String clientId;
            final String clientSecret;
            if (StringUtils.isNotBlank(request.getBasicAuthUserId())) {
                clientId = request.getBasicAuthUserId();
                clientSecret = request.getBasicAuthPassword();
            } else {
                clientId = request.getInArg(REQUEST_ARG_CLIENT_ID);
                clientSecret = request.getInArg(REQUEST_ARG_CLIENT_SECRET);

            }

            return new RequestParams(
                    request.getInArg(REQUEST_ARG_GRANT_TYPE),
                    request.getInArg(REQUEST_ARG_SUBJECT_TOKEN),
                    request.getInArg(REQUEST_ARG_SUBJECT_TOKEN_TYPE),
                    clientId,
                    clientSecret,
                    splitScopes(request.getInArg(REQUEST_ARG_SCOPE)),
                    request.getInArg(REQUEST_ARG_EXPECTED_PROFILE_ID));
        }

        /**
         * Splits on single spaces and drops empty pieces, so "openid  email" gives [openid, email]
         * and a null argument gives an empty list.
         */
        private static List<String> splitScopes(String scopes) {
            return scopes == null
                    ? Collections.emptyList()
                    : Arrays.stream(scopes.split(" ")).filter(StringUtils::isNotBlank).toList();
        }

        // leaves out the subject token and the client secret, as this is written to the log
        @Override
        public String toString() {
            return "RequestParams[grantType=" + grantType
                    + ", subjectTokenType=" + subjectTokenType
                    + ", clientId=" + clientId
                    + ", scopes=" + scopes
                    + ", expectedProfileId=" + expectedProfileId + "]";
        }
    }

}
