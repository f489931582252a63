/*
 * Handles OAuth 2.0 and OpenID Connect authorization requests in two phases. In the first phase,
 * handleRequest parses and validates the request, then does one of two things. It either sets an
 * error transition, or it propagates the request parameters, client metadata and scope metadata,
 * stores the request and registers the parent state as finisher. After the user authenticates,
 * finalizeRequestHandling restores that stored request and builds the access token claims, an
 * optional bearer token, an optional ID token and an optional authorization code, writes audit
 * markers and prepares the success redirect. finalizeRequestHandlingError prepares an error
 * redirect instead. Both finalizers clear the propagated prefixes, and prompt=none with an active
 * session skips authentication by issuing tokens at once.
 */
package ch.zalvofen.cossa;

import ch.nevis.esauth.auth.engine.AuthMarker;
import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.auth.engine.AuthStateException;
import ch.nevis.esauth.auth.engine.AuthUtil;
import ch.nevis.esauth.auth.engine.PropagationScope;
import ch.nevis.esauth.auth.states.oauth2.Client;
import ch.nevis.esauth.auth.states.oauth2.Configuration;
import ch.nevis.esauth.auth.states.oauth2.RequestHandler;
import ch.nevis.esauth.auth.states.oauth2.ScopeMetadata;
import ch.nevis.esauth.auth.states.oauth2.TraceDef;
import ch.nevis.esauth.auth.states.oauth2.datasource.DataSourceException;
import ch.nevis.esauth.auth.states.oauth2.openid.jwk.JwkRetrieverException;
import ch.nevis.esauth.auth.states.oauth2.openid.rp.UserinfoClientException;
import ch.nevis.esauth.auth.states.oauth2.openid.util.ClaimsRequestUtils;
import ch.nevis.esauth.auth.states.oauth2.openid.util.IdTokenUtils;
import ch.nevis.esauth.auth.states.oauth2.util.AccessTokenUtils;
import ch.nevis.esauth.auth.states.oauth2.util.AuthorizationEndpointUtils;
import ch.nevis.esauth.auth.states.oauth2.util.AuthorizationRequestValidator;
import ch.nevis.esauth.auth.states.oauth2.util.ClaimsUtils;
import ch.nevis.esauth.auth.states.oauth2.util.OAuth2Utils;
import ch.nevis.esauth.auth.states.oauth2.util.ResponseCreationException;
import ch.nevis.esauth.auth.states.oauth2.util.ScopePolicyChecker;
import ch.nevis.esauth.auth.states.oauth2.util.TokenTtlUtils;
import ch.nevis.esauth.auth.states.oauth2.util.UnmetAuthenticationRequirementsException;
import ch.nevis.esauth.service.EsAuth;
import ch.nevis.esauth.util.OAuthPerformanceUtil;
import ch.nevis.esauth.util.json.JsonUtil;
import ch.nevis.session.NevisSession;
import ch.nevis.session.SessionException;

import com.google.common.collect.Iterables;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.OIDCError;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Acts as the request handler for the parent authorization server state, which it calls back for
 * configuration, transitions, its name and an HTTP client.
 */
public class AuthorizationEndpoint implements RequestHandler, TraceDef {
    /**
     * Each authorization request parameter is propagated under this prefix plus its name, e.g.
     * response_type becomes "oauth2.authorization_request.response_type"; cleanup removes
     * everything under it.
     */
    public static final String AUTHORIZATION_REQUEST_PROPAGATION_PREFIX = "oauth2.authorization_request.";
    /**
     * Has no trailing dot, so ".id" and ".metadata" are appended when keys are built; cleanup
     * removes by this same prefix.
     */
    public static final String CLIENT_CONFIGURATION_PROPAGATION_PREFIX = "oauth2.client";
    /**
     * Scope metadata is propagated as this prefix, a dot and the scope name, e.g.
     * "oauth2.scope.openid".
     */
    public static final String SCOPE_METADATA_PROPAGATION_PREFIX = "oauth2.scope";

   private final AuthorizationServer parent;

    /**
     * Read once from the parent at construction; every later configuration lookup goes through
     * this reference.
     */
    private final Configuration config;

    public AuthorizationEndpoint(final AuthorizationServer parent) {
        this.parent = parent;
        this.config = parent.getConfiguration();
    }

    @Override
    public void handleRequest(final AuthRequest req, final AuthResponse res) throws ResponseCreationException {
        Map<String, List<String>> params = OAuth2Utils.toListMap(AuthorizationEndpointUtils.getRequestParams(req));
        try {
            AuthorizationRequest request = AuthorizationEndpointUtils.getAuthorizationRequest(params);

            // Over-long client IDs are rejected before lookup; the exception carries redirect URI,
            // response mode and state so throwGeneralException can build an error redirect for
            // INVALID_CLIENT.
            if (request.getClientID() != null && request.getClientID().getValue().length() > 500) {
                throw new GeneralException("ClientID is longer than 500 characters", OAuth2Error.INVALID_CLIENT, request.getClientID(), request.getRedirectionURI(),
                        request.getResponseMode(), request.getState());
            }

            // Any DataSourceException or GeneralException raised during lookup lands in the
            // handlers below.
            Client client = AuthorizationEndpointUtils.getClient(request.getClientID(), config);

            validateRequestAndHandleAuthorizationFlow(request, client, req, res);
        } catch (DataSourceException ex) {
            handleDataSourceException(req, res, ex);
        } catch (ParseException ex) {
            handleParseException(req, res, params, ex);
        } catch (GeneralException ex) {
            throwGeneralException(req, res, ex);
        }
    }

    /**
     * Chooses handling by error code: invalid_request and unsupported_response_type get special
     * treatment, and every other code gets the common parse error response.
     */
    private void handleParseException(AuthRequest req, AuthResponse res, Map<String, List<String>> params, ParseException ex) {
        if (OAuth2Error.INVALID_REQUEST.getCode().equals(ex.getErrorObject().getCode())) {
            handleInvalidRequestException(req, res, ex);
        } else if (OAuth2Error.UNSUPPORTED_RESPONSE_TYPE.getCode().equals(ex.getErrorObject().getCode())) {
            handleUnsupportedResponseType(req, res, params, ex);
        } else {
            handleCommonParseException(req, res, ex);
        }
    }

    private void handleInvalidRequestException(AuthRequest req, AuthResponse res, ParseException ex) {
        // Relies on the parser's message wording; a message with different text falls through to
        // the common handling.
        if (ex.getMessage().contains("Missing client_id parameter")) {
             // A missing client ID ends with the "invalid client" transition.
                reportError(req, res, ex.getMessage(), AuthorizationServer.Results.INVALID_CLIENT.toString());
        } else if (ex.getMessage().contains("Missing redirect_uri parameter")) {
            // Without a redirect_uri there is nowhere to redirect to.
                reportError(req, res, ex.getMessage(), AuthorizationServer.Results.INVALID_REDIRECT_URI.toString());
        } else {
            // All other invalid_request exceptions use the common handling.
            handleCommonParseException(req, res, ex);
        }
    }

    private void handleCommonParseException(AuthRequest req, AuthResponse res, ParseException ex) {
        // Prepares an error response from the parse exception and always ends in the
        // invalid-authorization-request transition.
        LOG.info("Invalid OAuth 2.0 authorization request. Could not parse request.");
        AuthorizationEndpointUtils.prepareAuthorizationErrorResponse(res, ex);
        parent.setTransition(req, res, AuthorizationServer.Results.INVALID_AUTHORIZATION_REQUEST.toString());
    }

    /**
     * An error redirect is prepared only when the raw redirect_uri is present and valid for the named client.
     * The invalid-request transition is set either way. Nothing happens when client_id is absent.
     */
    private void handleUnsupportedResponseType(AuthRequest req, AuthResponse res, Map<String, List<String>> params, ParseException ex) {
        // Only the first value of each raw parameter is used, and a missing client_id leaves both
        // response and transition unset.
        List<String> clientIds = params.get("client_id");
        if (clientIds != null) {
            String clientId = clientIds.get(0);
            try {
                Client client = AuthorizationEndpointUtils.getClient(new ClientID(clientId), config);
                String invalidResponseType = params.get("response_type").get(0);
                // The null check short-circuits, so get(0) only runs when redirect_uri is present;
                // an unverified redirect URI gets no error redirect.
                if (params.get("redirect_uri") == null || !client.isValidRedirectURI(params.get("redirect_uri").get(0))) {
                    LOG.info("Unsupported response type \"{}\" with an invalid redirect_uri, won't send back response.", invalidResponseType);
                } else {
                    LOG.info("Invalid response type \"{}\".", invalidResponseType);
                    AuthorizationEndpointUtils.prepareAuthorizationErrorResponse(res, ex);
                }
                // The transition is the same whether or not an error response was prepared.
                parent.setTransition(req, res, AuthorizationServer.Results.INVALID_AUTHORIZATION_REQUEST.toString());
            } catch (DataSourceException e) {
                handleDataSourceException(req, res, e);
            } catch (GeneralException e) {
                throwGeneralException(req, res, e);
            }
        }
    }

    /**
     * Missing metadata ends with the server-error transition and an error code on the response; no
     * redirect is prepared here.
     */
    private void handleDataSourceException(AuthRequest req, AuthResponse res, DataSourceException e) {
        LOG.error("No OAuth / OpenID Connect meta data available: cannot process request", e);
        reportError(req, res, "No configuration data available.", AuthorizationServer.Results.SERVER_ERROR.toString());
    }

    /**
     * Compares error objects by reference, so only the exact library constants match the first two
     * branches, and every other error object falls to the last branch.
     */
    private void throwGeneralException(AuthRequest req, AuthResponse res, GeneralException ex) {
        LOG.info("Invalid OAuth 2.0 authorization request. There is a problem while processing authorization request.");
        if (ex.getErrorObject() != null) {
            ErrorObject error = ex.getErrorObject();
            if (error == OAuth2Error.INVALID_REQUEST_URI) {
                reportError(req, res, ex.getMessage(), AuthorizationServer.Results.INVALID_REQUEST_URI.toString());
            } else if (error == OAuth2Error.INVALID_CLIENT) {
                // A redirect URI is only present when the request itself was parsed, as in the
                // client ID length check, so the client is told through a redirect only then.
                if (ex.getRedirectionURI() != null) {
                    AuthorizationEndpointUtils.prepareAuthorizationErrorResponse(res, ex);
                }
                reportError(req, res, ex.getMessage(), AuthorizationServer.Results.INVALID_CLIENT.toString());
            } else {
                // The error description is passed as the transition name, so it must match a
                // configured transition to route anywhere.
                reportError(req, res, ex.getMessage(), error.getDescription());
            }
        } else {
            // Without an error object no error code is known, so the generic response and
            // transition are used.
            AuthorizationEndpointUtils.prepareAuthorizationErrorResponse(res, ex);
            parent.setTransition(req, res, AuthorizationServer.Results.INVALID_AUTHORIZATION_REQUEST.toString());
        }
    }

    /**
     * Any exception other than ResponseCreationException, including lookup and session failures
     * from the flow, becomes a server-error redirect and the server-error transition.
     */
    private void validateRequestAndHandleAuthorizationFlow(AuthorizationRequest request, Client client, AuthRequest req, AuthResponse res) throws ResponseCreationException, ParseException {
        try {
            AuthorizationRequestValidator.ValidationResult validationResult = AuthorizationEndpointUtils.validateAuthorizationRequest(request, config, client);
            // PAR passes when the client does not require it, or when it does and the request
            // carries a request_uri.
            boolean validPAR = !client.isRequiredPushedAuthorizationRequests() || (client.isRequiredPushedAuthorizationRequests() && request.getRequestURI() != null);
            // A failed PAR check or any result other than VALID takes the error flow, with the PAR
            // failure checked first.
            if (!validPAR || !validationResult.equals(AuthorizationRequestValidator.ValidationResult.VALID)) {
                handleErrorFlow(request, client.information(), req, res, validPAR, validationResult);
            } else {
                handleAuthorizationFlow(request, client.information(), req, res);
            }
        } catch (ResponseCreationException e) {
            throw e;
        } catch (Exception e) {
            LOG.error("An unexpected Exception occurred: {}", e.getMessage());
            LOG.debug(ExceptionUtils.getStackTrace(e));
            AuthorizationEndpointUtils.prepareAuthorizationErrorResponse(res, request, OAuth2Error.SERVER_ERROR, config.isOpenIdConnectSupported());
            parent.setTransition(req, res, AuthorizationServer.Results.SERVER_ERROR.toString());
        }
    }

    /**
     * Defaults to the invalid-authorization-request transition; only the general validation
     * failures get an error redirect, since the PAR and redirect URI cases set an error code
     * without one.
     */
    private void handleErrorFlow(AuthorizationRequest request, ClientInformation clientInformation, AuthRequest req, AuthResponse res, boolean validPAR, AuthorizationRequestValidator.ValidationResult validationResult)
            throws ResponseCreationException {
        String transition = AuthorizationServer.Results.INVALID_AUTHORIZATION_REQUEST.toString();

        if (!validPAR) {
            LOG.info("Client {} requires PAR but request doesn't contain request_uri", clientInformation.getID().getValue());
            transition = AuthorizationServer.Results.INVALID_REQUEST_URI.toString();
            // The request_uri failure takes precedence over any validation result, so the
            // validation result is ignored here.
            res.setError(1, "Invalid request_uri in authorization request.");
        } else {
            ErrorObject errorObject = AuthorizationEndpointUtils.mapValidationResultToErrorObject(validationResult);
            // With a rejected redirect URI there is no place to send an error redirect, so only an
            // error code is set.
            if (validationResult.equals(AuthorizationRequestValidator.ValidationResult.INVALID_REDIRECT_URI)) {
                transition = AuthorizationServer.Results.INVALID_REDIRECT_URI.toString();
                res.setError(1, "Invalid redirection URI.");
            } else {
                AuthorizationEndpointUtils.prepareAuthorizationErrorResponse(res, request, errorObject, config.isOpenIdConnectSupported());
            }
        }
        parent.setTransition(req, res, transition);
    }

    /**
     * Accepts code, implicit and hybrid response types, propagates request data for later states
     * and chooses the transition by whether re-authentication is needed.
     */
    private void handleAuthorizationFlow(AuthorizationRequest request, ClientInformation clientInformation, AuthRequest req, AuthResponse res)
            throws DataSourceException, ResponseCreationException, SessionException, UnmetAuthenticationRequirementsException, JwkRetrieverException, UserinfoClientException, java.text.ParseException, ParseException, JOSEException {
        boolean openIdConnectSupported = config.isOpenIdConnectSupported();

        ResponseType responseType = request.getResponseType();

        // Each branch below only logs; all three flows share the same processing after it.
        if (responseType.impliesCodeFlow() || responseType.impliesImplicitFlow() || responseType.impliesHybridFlow()) {
            if (responseType.impliesCodeFlow()) {
                LOG.info("Authorization code flow requested.");
            } else if (responseType.impliesHybridFlow()) {
                LOG.info("Hybrid flow requested.");
            } else {
                LOG.info("Implicit flow requested.");
            }

            // prompt=none has already set a response and a transition, so nothing further may run.
            if (isPromptNone(request, req, res, openIdConnectSupported)) return;

            // We do not immediately respond; the transition depends on whether re-authentication is required.
            propagateAuthorizationRequestParameters(request, req, res);

            // The client_object_id custom metadata field, when present, is propagated under the
            // request prefix too; a value that is not a String fails the cast and ends as a server
            // error in the caller.
            PropagationScope propagationScope = config.getPropagationScope();

            String clientObjectIdNevisMeta = (String) clientInformation.getMetadata().getCustomField("client_object_id");
            if (clientObjectIdNevisMeta != null) {
                propagationScope.propagate( AUTHORIZATION_REQUEST_PROPAGATION_PREFIX + "client_object_id", clientObjectIdNevisMeta, req, res);
            }

            // Client ID, flattened client metadata and every configured scope's metadata are
            // propagated before the transition is chosen.
            propagateScopes(clientInformation, req, res, propagationScope);

            // The request must be stored before the state finishes, since finalizeRequestHandling
            // restores it and throws if it is missing.
            prepareForTransitionAndReturn(req, res, request);

            // Any of the scope policy, the client setting or prompt=login forces the
            // re-authentication transition.
            if (isReAuthenticationRequired(clientInformation, request)) {
                parent.setTransition(req, res, AuthorizationServer.Results.VALID_AUTHORIZATION_REQUEST_AUTHENTICATION_REQUIRED.toString());
            } else {
                parent.setTransition(req, res, AuthorizationServer.Results.VALID_AUTHORIZATION_REQUEST.toString());
            }
        } else {
            // Response types outside code, implicit and hybrid get an unsupported_response_type
            // error redirect.
            AuthorizationEndpointUtils.prepareAuthorizationErrorResponse(res, request, OAuth2Error.UNSUPPORTED_RESPONSE_TYPE, openIdConnectSupported);
            parent.setTransition(req, res, AuthorizationServer.Results.INVALID_AUTHORIZATION_REQUEST.toString());
        }
    }

    /**
     * Returns true only when the prompt parameter is supported, present and contains none; in that
     * case it has already responded with tokens or a login_required error. For any other prompt
     * value it returns false without side effects.
     */
    boolean isPromptNone(AuthorizationRequest request, AuthRequest req, AuthResponse res, boolean openIdConnectSupported) throws SessionException, ResponseCreationException, java.text.ParseException, ParseException, JOSEException, UserinfoClientException, DataSourceException, JwkRetrieverException, UnmetAuthenticationRequirementsException {
        Prompt prompt = request.getPrompt();
        if (config.isPromptParameterSupported() && prompt != null) {
            // Passing false fetches the session without creating one, so a missing session counts
            // as inactive.
            NevisSession session = req.getSession(false);
            if (prompt.contains(Prompt.Type.NONE)) {
                if (!isSessionActive(session)) {
                    AuthorizationEndpointUtils.prepareAuthorizationErrorResponse(res, request, OIDCError.LOGIN_REQUIRED, openIdConnectSupported);
                    parent.setTransition(req, res, AuthorizationServer.Results.LOGIN_REQUIRED.toString());
                } else {
                    // Tokens are issued at once from the existing session, with no finisher
                    // registered and no stored request.
                    createTokensAndRespond(request, req, res);
                    parent.setTransition(req, res, AuthorizationServer.Results.AUTHENTICATION_SUCCESSFUL_WITHOUT_LOGIN.toString());
                }

                return true;
            }
        }
        return false;
    }

    /**
     * @param session The session associated with the auth request.
     * @return {@code true} if the session is not null and is not new.
     */
    private boolean isSessionActive(NevisSession session) {
        // A new session counts as inactive even though it exists, so prompt=none yields
        // login_required for it.
        return session != null && !session.isNew();
    }

    /**
     * Evaluation short-circuits in order: scope policy first, then the client's own setting, then
     * prompt=login when prompts are supported.
     */
    private boolean isReAuthenticationRequired(final ClientInformation clientInformation, final AuthorizationRequest request) throws DataSourceException {
        // The scope policy check reads the metadata source, which may throw DataSourceException.
        ScopePolicyChecker scopePolicyChecker = new ScopePolicyChecker(config.getMetaDataSource());

        return scopePolicyChecker.isReauthenticationRequired(request)
                || new Client(clientInformation).isReauthenticationRequired()
                || (config.isPromptParameterSupported() && request.getPrompt() != null && request.getPrompt().contains(Prompt.Type.LOGIN));
    }

    /**
     * Propagates the client ID and its metadata under the client prefix, then the metadata of
     * every configured scope, whether requested or not.
     */
    private void propagateScopes(final ClientInformation clientInformation, final AuthRequest req, final AuthResponse res, final PropagationScope propagationScope) throws DataSourceException {
        Objects.requireNonNull(req);
        Objects.requireNonNull(res);
        Objects.requireNonNull(propagationScope);

        Map<String, String> desc = new HashMap<>();
        desc.put(CLIENT_CONFIGURATION_PROPAGATION_PREFIX + ".id", clientInformation.getID().getValue());

        // Fills desc with keys under ".metadata" derived from the client metadata JSON, so each
        // entry can be propagated as a flat name-value pair.
        JsonUtil.describe(CLIENT_CONFIGURATION_PROPAGATION_PREFIX + ".metadata", clientInformation.getMetadata().toJSONObject(), desc);

        for (String key : desc.keySet()) {
            propagationScope.propagate(key, desc.get(key), req, res);
        }

        // Each scope's metadata propagates itself under its own "oauth2.scope.<name>" prefix.
        Map<String, ScopeMetadata> scopeConfigurations = config.getMetaDataSource().getScopes();
        for (Map.Entry<String, ScopeMetadata> scopeConfiguration : scopeConfigurations.entrySet()) {
            ScopeMetadata scopeMetadata = scopeConfiguration.getValue();
            scopeMetadata.propagate(req, res, propagationScope, SCOPE_METADATA_PROPAGATION_PREFIX + "." + scopeConfiguration.getKey());
        }

    }

    /**
     * Stores the request first and then registers the parent state by name as finisher, so
     * finalizeRequestHandling later runs with the request available.
     */
    private void prepareForTransitionAndReturn(AuthRequest req, AuthResponse res, AuthorizationRequest request) throws SessionException {
        AuthorizationEndpointUtils.storeAuthorizationRequest(res, request);
        AuthorizationEndpointUtils.registerAsFinisher(req, parent.getName());
    }

    private void propagateAuthorizationRequestParameters(AuthorizationRequest request, AuthRequest req, AuthResponse res) {
        PropagationScope propagationScope = config.getPropagationScope();

        // Parameters come from the parsed request, so a multi-valued parameter keeps only its
        // first value; a space-separated scope such as "openid profile" is a single value and
        // propagates whole.
        Map<String, List<String>> requestParameters = request.toParameters();
        for (String key : requestParameters.keySet()) {
            String varName = AUTHORIZATION_REQUEST_PROPAGATION_PREFIX + key;
            List<String> values = requestParameters.get(key);

            // An empty value list propagates null.
            propagationScope.propagate(varName, Iterables.getFirst(values, null), req, res);
            LOG.debug("Propagated {}:{}={}", propagationScope.getName(), varName, values);
        }
    }

    @Override
    public void finalizeRequestHandling(AuthRequest req, AuthResponse res) throws ResponseCreationException {
        long finalizeStartTime = System.currentTimeMillis();
        AuthorizationRequest request = AuthorizationEndpointUtils.restoreAuthorizationRequest(req).orElseThrow(() -> new IllegalStateException("AuthorizationRequest not set in session.  This is not expected."));
        long finalizeEndTime = System.currentTimeMillis();
        OAuthPerformanceUtil.appendToReport("finisher_finalizeRequestHandling_restoreAuthorizationRequest", finalizeEndTime - finalizeStartTime);

        try {
            createTokensAndRespond(request, req, res);
            // The pushed request is removed only after token creation succeeds; on failure the
            // stored entry stays.
            String par = req.getInArg("request_uri");
            if (par != null ) {
                removePARID(par);
            }
            finalizeEndTime = System.currentTimeMillis();
            OAuthPerformanceUtil.appendToReport("finisher_ctar", finalizeEndTime - finalizeStartTime);
        } catch(java.text.ParseException e) {
            LOG.debug("Could not parse the created idToken: {}", e.getMessage(), e);
            AuthorizationEndpointUtils.prepareAuthorizationErrorResponse(res, request, OAuth2Error.SERVER_ERROR, config.isOpenIdConnectSupported());
        } catch (JOSEException e) {
            AuthorizationEndpointUtils.prepareAuthorizationErrorResponse(res, request, OAuth2Error.SERVER_ERROR, config.isOpenIdConnectSupported());
            LOG.info("Sending error response.");
            LOG.debug(ExceptionUtils.getStackTrace(e));
        }  catch (ResponseCreationException e) {
            throw e;
        }catch (ParseException ex) {
            // An OAuth parse failure in this phase is wrapped rather than turned into a redirect.
            throw new ResponseCreationException("Couldn't restore context in finisher.", ex);
        } catch (UnmetAuthenticationRequirementsException unmetException) {
            // An acr mismatch is reported with the dedicated unmet-authentication-requirements
            // error.
            AuthorizationEndpointUtils.prepareAuthorizationErrorResponse(res, request, AuthorizationEndpointUtils.UNMET_AUTHENTICATION_REQUIREMENTS, config.isOpenIdConnectSupported());
        } catch (Exception ex) {
            LOG.error("An unexpected error occurred: {}", ex.getMessage());
            LOG.debug(ExceptionUtils.getStackTrace(ex));
            AuthorizationEndpointUtils.prepareAuthorizationErrorResponse(res, request, OAuth2Error.SERVER_ERROR, config.isOpenIdConnectSupported());
            LOG.info("Sending error response.");
        } finally {
             // Runs on success, on error redirects and on rethrown exceptions alike, so propagated
             // values never outlive the request.
             cleanUpPropagatedParameters(req, res);
        }
    }

    /**
     * Collects the subject and optional profile ID, merges the claims of each requested scope,
     * builds the access token claims set and, for OpenID Connect, the ID token claims set. It then
     * hands everything to respondWithSuccess; each stage appends its elapsed time to the
     * performance report.
     */
    private void createTokensAndRespond(AuthorizationRequest request, AuthRequest req, AuthResponse res) throws java.text.ParseException, ParseException, JOSEException, ResponseCreationException, UserinfoClientException, DataSourceException, JwkRetrieverException, UnmetAuthenticationRequirementsException {
        long createTokenStartTime = System.currentTimeMillis();


        long getCustomClaimsStartTime = System.currentTimeMillis();
        String subject = req.getUserId();
        // The profile ID comes from a session attribute and may be null; it is passed unchanged
        // into both claim sets and the stored context.
        String profileId = req.getSessionAttribute("ch.zalvofen.nevisidm.profileId");
        Scope scope = request.getScope();
        ClientID clientId = request.getClientID();
        // The client is looked up again from metadata; an absent client throws
        // IllegalArgumentException, which callers turn into a server error.
        Optional<Client> clientOptional = AuthorizationServer.clientFromMetadata(clientId, config.getMetaDataSource());
        if (!clientOptional.isPresent()) {
            LOG.error("Client '{}' doesn't exist", clientId.getValue());
            throw new IllegalArgumentException("Client doesn't exists");
        }
        Client client = clientOptional.get();
        ClientMetadata metadata = client.information().getMetadata();
        OIDCClaimsRequest customClaimRequest = new OIDCClaimsRequest();
        // A request without scope contributes no scope-defined claims; otherwise the claims
        // request of each scope value is merged in turn.
        if(scope != null) {
            for (Scope.Value value : scope ) {
                customClaimRequest = customClaimRequest.add(config.getMetaDataSource().getOIDCClaimsRequestOfScope(value.getValue()));
            }
        }
        LOG.error("customClaims: {}", customClaimRequest);
        // Custom access token claims are resolved from configuration against the current request
        // and response; the original map is kept for storage beside the merged claims.
        var customAccessTokenClaims = ClaimsUtils.getCustomAccessTokenClaims(config.getCustomAccessTokenClaims(), req, res);
        LOG.error("customAccessTokenClaims: {}", customAccessTokenClaims);
        var accessTokenClaims = new JSONObject(customAccessTokenClaims);

        OIDCClaimsRequest resolvedClaimsRequest = null;
        long endTime = System.currentTimeMillis();
		OAuthPerformanceUtil.appendToReport("ctar_get_custom_claims", endTime - getCustomClaimsStartTime);



        long resolveUserClaimsStartTime = System.currentTimeMillis();

        // Only OpenID Connect authentication requests get a resolved claims request; plain OAuth
        // requests leave it null, which is safe because the ID token branch below also requires an
        // authentication request.
        if (request instanceof AuthenticationRequest authRequest) {
            // The claims parameter is honoured only when configured; otherwise claims derive from
            // response type and scope alone.
            if (config.isClaimsParameterSupported()) {
                resolvedClaimsRequest = OIDCClaimsRequest.resolve(authRequest);
            } else {
                resolvedClaimsRequest = OIDCClaimsRequest.resolve(authRequest.getResponseType(), authRequest.getScope());
            }
            LOG.error("resolvedClaimsRequest: {}", resolvedClaimsRequest);
            resolvedClaimsRequest = resolvedClaimsRequest.add(customClaimRequest);
            LOG.error("resolvedClaimsRequest: {}", resolvedClaimsRequest);
            // Claims requested for the userinfo endpoint are recorded in the access token claims.
            ClaimsRequestUtils.addUserinfoRequestedClaims(accessTokenClaims, resolvedClaimsRequest);
        }
        endTime = System.currentTimeMillis();
		OAuthPerformanceUtil.appendToReport("ctar_resolve_user_info_claims", endTime - resolveUserClaimsStartTime);

        long createATClaimsStartTime = System.currentTimeMillis();

        // The lifetime is resolved per client and used for both the claims set and the bearer
        // token.
        Duration accessTokenTtl = TokenTtlUtils.getAccessTokenTtl(clientId, config);
        LOG.error("accessTokenClaims: {}", accessTokenClaims);
        JWTClaimsSet accessTokenClaimsSet = AccessTokenUtils.createAccessTokenClaimsSet(subject, profileId, scope, clientId, accessTokenClaims, accessTokenTtl, config.getIssuerId());
        endTime = System.currentTimeMillis();
		OAuthPerformanceUtil.appendToReport("ctar_catcs", endTime - createATClaimsStartTime);
        // From here accessTokenClaims holds the complete claims set rather than only the custom
        // claims; this full JSON is what gets stored with an authorization code.
        accessTokenClaims = new JSONObject(accessTokenClaimsSet.toJSONObject(true));

		endTime = System.currentTimeMillis();
		OAuthPerformanceUtil.appendToReport("ctar_create_access_token_claim_set_total", endTime - createATClaimsStartTime);

        long createBearerTokenStartTime = System.currentTimeMillis();

        BearerAccessToken accessToken = null;
        // A bearer token is built only when response_type contains token; pure code flow leaves it
        // null.
        if (request.getResponseType().contains(ResponseType.Value.TOKEN)) {
            accessToken = AccessTokenUtils.createBearerAccessToken(config, accessTokenClaimsSet, accessTokenTtl);
            LOG.info(AccessTokenUtils.buildAccessTokenCreatedLogMessage(accessTokenClaimsSet));
        }
        endTime = System.currentTimeMillis();
		OAuthPerformanceUtil.appendToReport("ctar_create_bearer_token", endTime - createBearerTokenStartTime);

        long writeAuditStartTime = System.currentTimeMillis();
        // The OAuth 2.0 audit marker is written in every flow, even when no token is returned
        // directly.
        writeOAuth2AuditTrail(res, accessTokenClaimsSet);
        endTime = System.currentTimeMillis();
		OAuthPerformanceUtil.appendToReport("ctar_write_audit", endTime - writeAuditStartTime);

        long  idTokenStartTime = System.currentTimeMillis();
        JWT idToken = null;
        JSONObject idTokenClaims = null;
        JSONObject customIdTokenClaims = null;

        long  idTokenClaimsSetStartTime;
        long signIdTokenClaimsSetStartTime;
        long oidcAuditStartTime;
        // ID token claims are built for every OpenID Connect authentication request, even without
        // id_token in response_type, because the claims JSON is also stored with the authorization
        // code.
        if (config.isOpenIdConnectSupported() && request instanceof AuthenticationRequest) {
            customIdTokenClaims = ClaimsUtils.getCustomIdTokenClaims(config.getCustomIdTokenClaims(), req, res);

            // Runs before any ID token claims are built, so a mismatch aborts token creation with
            // UnmetAuthenticationRequirementsException.
            validateAcrClaimAgainstRequestedAcrValues((AuthenticationRequest) request, customIdTokenClaims);
            Nonce nonce = ((AuthenticationRequest) request).getNonce();

            endTime = System.currentTimeMillis();
		    OAuthPerformanceUtil.appendToReport("ctar_createToken_custom_id_token_claims", endTime - idTokenStartTime);

            idTokenClaimsSetStartTime = System.currentTimeMillis();

            IDTokenClaimsSet idTokenClaimsSet = IdTokenUtils.createIdTokenClaimsSet(nonce, req, config, subject, profileId, clientId, customIdTokenClaims, resolvedClaimsRequest, ((AuthenticationRequest) request).getACRValues());
            idTokenClaims = idTokenClaimsSet.toJSONObject();
            endTime = System.currentTimeMillis();
		    OAuthPerformanceUtil.appendToReport("ctar_createToken_cidtcs", endTime - idTokenClaimsSetStartTime);

            signIdTokenClaimsSetStartTime = System.currentTimeMillis();
            // Only when id_token is requested is the claims set signed, and possibly encrypted for
            // the client using its metadata and the parent's HTTP client.
            if (request.getResponseType().contains(OIDCResponseTypeValue.ID_TOKEN)) {
                idToken = IdTokenUtils.createSignedAndEncryptedIdToken(idTokenClaimsSet, config.getTokenSigner(), config.getKeyID(), metadata, parent.getHttpClient());
            }

		    endTime = System.currentTimeMillis();
		    OAuthPerformanceUtil.appendToReport("ctar_createToken_sign_id_token", endTime - signIdTokenClaimsSetStartTime);

            oidcAuditStartTime = System.currentTimeMillis();
            writeOpenIDConnectAuditTrail(res, idTokenClaimsSet);
            endTime = System.currentTimeMillis();
		    OAuthPerformanceUtil.appendToReport("ctar_createToken_oidc_audit", endTime - oidcAuditStartTime);

        }
        endTime = System.currentTimeMillis();
		OAuthPerformanceUtil.appendToReport("ctar_createToken", endTime - createTokenStartTime);

        // Absent pieces such as the bearer token, ID token or ID token claims are passed as null.
        respondWithSuccess(request, accessToken, accessTokenClaims, customAccessTokenClaims, idToken, idTokenClaims, customIdTokenClaims, profileId, req, res);
    }

    /**
     * Checks only when acr_values were requested; otherwise any or no acr claim passes. E.g.
     * requested ["loa2","loa3"] with claim "loa3" passes, while "loa1" or a missing claim throws,
     * since equals(null) is never true.
     */
    static void validateAcrClaimAgainstRequestedAcrValues(AuthenticationRequest request, JSONObject customIdTokenClaims) throws UnmetAuthenticationRequirementsException {
        List<ACR> acrValues = request.getACRValues();
        String acrClaim = customIdTokenClaims.getAsString("acr");
        if(CollectionUtils.isNotEmpty(acrValues)) {
            boolean acrValueMatchesRequestedOnes = acrValues.stream().map(ACR::getValue).anyMatch(a -> a.equals(acrClaim));
            if (!acrValueMatchesRequestedOnes) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Acr claim is: {}, but it doesn't match the requested ones: {}", acrClaim, StringUtils.join(acrValues, " "));
                }
                throw new UnmetAuthenticationRequirementsException("acr claim value doesn't match the requested values");
            } else if (LOG.isDebugEnabled()) {
                LOG.debug("Acr claim: {} matches the requested ones: {}", acrClaim, StringUtils.join(acrValues, " "));
            }
        }
    }

    /**
     * The audit details take client ID, subject and scope from the access token claims set.
     */
    private void writeOAuth2AuditTrail(AuthResponse res, JWTClaimsSet accessTokenClaimsSet) {
        Object clientId = accessTokenClaimsSet.getClaim("client_id");
        String authDetails = "client id: " + clientId
                + ", resource owner (subject): " + accessTokenClaimsSet.getSubject()
                + ", scope: " + accessTokenClaimsSet.getClaim("scope");
        res.markAuthentication(new AuthMarker(parent, "OAUTH2", AuthMarker.AuthenticationType.TOKEN, authDetails));
    }

    /**
     * The audience list is joined with commas into the federation audit marker details.
     */
    private void writeOpenIDConnectAuditTrail(AuthResponse res, IDTokenClaimsSet idTokenClaimsSet) {
        String audience = StringUtils.join(idTokenClaimsSet.getAudience().toArray(), ",");
        Subject subject = idTokenClaimsSet.getSubject();
        String authDetails = "generated ID Token: subject: " + subject + ", audience: "
                + audience;
        res.markAuthentication(new AuthMarker(parent, "OpenIDConnect", AuthMarker.AuthenticationType.FEDERATION, authDetails));
    }

    /**
     * Generates and stores an authorization code only when response_type contains code, then
     * prepares the success redirect with whichever of code, access token and ID token exist.
     */
    private void respondWithSuccess(AuthorizationRequest request, BearerAccessToken accessToken, JSONObject accessTokenClaims,
                                    JSONObject customAccessTokenClaims, JWT idToken, JSONObject idTokenClaims,
                                    JSONObject customIdTokenClaims,String profileId, AuthRequest req, AuthResponse res) throws ResponseCreationException {
        long startTime = System.currentTimeMillis();

        AuthorizationCode code = null;
        if (request.getResponseType().contains(ResponseType.Value.CODE)) {
            long newAuthorizationCodeStartTime = System.currentTimeMillis();
            // A new random code is created per response; the stored context below is what later
            // ties it to the claims.
            code = new AuthorizationCode();
            LOG.debug("Authorization code generated.");

            
            long endTime = System.currentTimeMillis();
		    OAuthPerformanceUtil.appendToReport("ctar_respondWithSuccess_newAuthorizationCode", endTime - newAuthorizationCodeStartTime);

            try {
                long startStoreDataTime = System.currentTimeMillis();
                // The expiry is the current time plus the configured code lifetime; e.g. a
                // 60-second lifetime stored now expires 60 seconds later.
                AuthorizationEndpointUtils.storeContext(request, accessTokenClaims, customAccessTokenClaims, idTokenClaims, customIdTokenClaims, req.getUserId(), profileId, code, Instant.now().plus(config.getAuthCodeLifetime()));
                endTime = System.currentTimeMillis();
		        OAuthPerformanceUtil.appendToReport("ctar_respondWithSuccess_storeData", endTime - startStoreDataTime);
            } catch (AuthStateException e) {
                // A storage failure is wrapped so the finalizer rethrows it instead of sending a
                // success redirect.
                throw new ResponseCreationException(e.getMessage(), e);
            }
        }

        long prepareAuthorizationSuccessResponseStartTime = System.currentTimeMillis();
        AuthorizationEndpointUtils.prepareAuthorizationSuccessResponse(res, request, code, accessToken, idToken);
        
        long endTime = System.currentTimeMillis();
		OAuthPerformanceUtil.appendToReport("ctar_respondWithSuccess_prepareAuthorizationSuccessResponse", endTime - prepareAuthorizationSuccessResponseStartTime);
        LOG.info("Sending authorization success response.");

        endTime = System.currentTimeMillis();
		OAuthPerformanceUtil.appendToReport("ctar_respondWithSuccess", endTime - startTime);
    }

    /**
     * Removes everything propagated under the three prefixes, including the client_object_id key
     * that sits under the request prefix.
     */
    private void cleanUpPropagatedParameters(AuthRequest req, AuthResponse res) {
        config.getPropagationScope().removePrefix(AUTHORIZATION_REQUEST_PROPAGATION_PREFIX, req, res);
        config.getPropagationScope().removePrefix(CLIENT_CONFIGURATION_PROPAGATION_PREFIX, req, res);
        config.getPropagationScope().removePrefix(SCOPE_METADATA_PROPAGATION_PREFIX, req, res);
    }

    @Override
    public void finalizeRequestHandlingError(AuthRequest req, AuthResponse res) throws ResponseCreationException {
        String errorCode = AuthUtil.substituteVariables(req, res, Configuration.ERROR_CODE_SOURCE);
        ErrorObject error;

        // An unresolved placeholder comes back unchanged, so equality with the source, null or
        // empty all mean no custom code and select access_denied.
        if (Configuration.ERROR_CODE_SOURCE.equals(errorCode) || errorCode == null || "".equals(errorCode)) {
            error = OAuth2Error.ACCESS_DENIED;
            LOG.debug("Set error code to default value 'access_denied'.");
        } else {
            error = new ErrorObject(errorCode);
            LOG.debug("Set error code to defined value '{}'.", errorCode);
        }

        try {
            // A request is stored only after successful validation, so states reached by
            // invalid-client or invalid-redirect-uri transitions find none here.
            AuthorizationRequest request = AuthorizationEndpointUtils.restoreAuthorizationRequest(req).orElse(null);
            if (request != null) {
                AuthorizationEndpointUtils.prepareAuthorizationErrorResponse(res, request, error, config.isOpenIdConnectSupported());
            } else {
                // Without a stored request there is no validated redirect URI, so redirect
                // transfer is switched off.
                res.setIsRedirectTransfer(false);
                LOG.warn("No valid AuthenticationRequest was received.  HINT: invalid-client and invalid-redirect-uri transitions should not reference the " + parent.getName()
                        + " AuthState, but an AuthState with Gui descriptors to present an error message.");
            }

            LOG.info("Sending error response.");
        } catch (ResponseCreationException e) {
            throw e;
        } catch (Exception ex) {
            // Any other failure is wrapped so callers see a single exception type.
            throw new ResponseCreationException("Could not send authorization error response.", ex);
        } finally {
            cleanUpPropagatedParameters(req, res);
        }
    }

    /**
     * Logs the cause, sets a transition from the given alternatives and records the cause as error
     * code 1.
     */
    private void reportError(AuthRequest req, AuthResponse res, final String cause, String... resultAlternatives) {
        LOG.info(cause);
        parent.setTransition(req, res, resultAlternatives);
        res.setError(1, cause);
    }

    /**
     * Deletes the stored pushed request from the out-of-context data service, at the storage path
     * derived from its request_uri.
     */
    private void removePARID(String parURI) {
        EsAuth.getOutOfContextDataService().remove(AuthorizationEndpointUtils.getPARStoredPath(parURI));
    }
}
