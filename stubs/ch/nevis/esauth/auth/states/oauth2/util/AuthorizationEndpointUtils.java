// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.util;

import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.auth.engine.AuthStateException;
import ch.nevis.esauth.auth.states.oauth2.Client;
import ch.nevis.esauth.auth.states.oauth2.Configuration;
import ch.nevis.esauth.auth.states.oauth2.datasource.DataSourceException;
import ch.nevis.esauth.auth.states.oauth2.util.AuthorizationRequestValidator.ValidationResult;
import ch.nevis.esauth.service.EsAuth;
import ch.nevis.session.SessionException;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minidev.json.JSONObject;

/**
 * Parses and checks authorization requests, keeps them in the session between request and finish,
 * and builds the redirects back to the client (query or fragment, as the response type and mode
 * ask).
 */
public final class AuthorizationEndpointUtils {

    public static final ErrorObject UNMET_AUTHENTICATION_REQUIREMENTS =
            new ErrorObject("unmet_authentication_requirements", "The authentication requirements can't be met", 302);

    private static final String STORED_REQUEST = "oauth2.stored_authorization_request";

    private AuthorizationEndpointUtils() {
    }

    public static Map<String, String> getRequestParams(final AuthRequest req) {
        return req.getInArgs();
    }

    /**
     * An OpenID Connect authentication request when the scope holds openid.
     */
    public static AuthorizationRequest getAuthorizationRequest(final Map<String, List<String>> params) throws ParseException {
        final List<String> scope = params.get("scope");
        if (scope != null && List.of(scope.get(0).split(" ")).contains("openid")) {
            return AuthenticationRequest.parse(params);
        }
        return AuthorizationRequest.parse(params);
    }

    public static Client getClient(final ClientID clientID, final Configuration config) throws DataSourceException, GeneralException {
        final Client client = config.getMetaDataSource().getClients().get(clientID);
        if (client == null) {
            throw new GeneralException("Unknown client " + clientID, OAuth2Error.INVALID_CLIENT);
        }
        return client;
    }

    /**
     * The redirect URI must be registered, each requested scope allowed to the client, and the
     * response type among the client's.
     */
    public static ValidationResult validateAuthorizationRequest(final AuthorizationRequest request, final Configuration config, final Client client) {
        final URI redirectUri = request.getRedirectionURI();
        if (redirectUri == null || !client.isValidRedirectURI(redirectUri.toString())) {
            return ValidationResult.INVALID_REDIRECT_URI;
        }
        if (request.getScope() != null && (client.information().getMetadata().getScope() == null
                || !client.information().getMetadata().getScope().containsAll(request.getScope()))) {
            return ValidationResult.INVALID_SCOPE;
        }
        if (client.information().getMetadata().getResponseTypes() != null
                && !client.information().getMetadata().getResponseTypes().contains(request.getResponseType())) {
            return ValidationResult.UNAUTHORIZED_RESPONSE_TYPE;
        }
        return ValidationResult.VALID;
    }

    public static ErrorObject mapValidationResultToErrorObject(final ValidationResult result) {
        return switch (result) {
            case INVALID_SCOPE -> OAuth2Error.INVALID_SCOPE;
            case UNAUTHORIZED_RESPONSE_TYPE -> OAuth2Error.UNAUTHORIZED_CLIENT;
            default -> OAuth2Error.INVALID_REQUEST;
        };
    }

    /**
     * Redirects the error to the URI the exception names; without one only the error text is set.
     */
    public static void prepareAuthorizationErrorResponse(final AuthResponse res, final GeneralException ex) {
        if (ex.getRedirectionURI() == null) {
            res.setError(1, ex.getMessage());
            return;
        }
        redirect(res, new AuthorizationErrorResponse(ex.getRedirectionURI(), ex.getErrorObject(), ex.getState(), ex.getResponseMode()).toURI());
    }

    public static void prepareAuthorizationErrorResponse(final AuthResponse res, final AuthorizationRequest request, final ErrorObject error,
                                                         final boolean openIdConnectSupported) throws ResponseCreationException {
        if (request.getRedirectionURI() == null) {
            throw new ResponseCreationException("No redirect_uri to send the error " + error.getCode() + " to");
        }
        redirect(res, new AuthorizationErrorResponse(request.getRedirectionURI(), error, request.getState(), request.impliedResponseMode()).toURI());
    }

    public static void prepareAuthorizationSuccessResponse(final AuthResponse res, final AuthorizationRequest request, final AuthorizationCode code,
                                                           final BearerAccessToken accessToken, final JWT idToken) throws ResponseCreationException {
        final URI location = request instanceof AuthenticationRequest
                ? new AuthenticationSuccessResponse(request.getRedirectionURI(), code, idToken, accessToken, request.getState(), null, request.impliedResponseMode()).toURI()
                : new AuthorizationSuccessResponse(request.getRedirectionURI(), code, accessToken, request.getState(), request.impliedResponseMode()).toURI();
        redirect(res, location);
    }

    private static void redirect(final AuthResponse res, final URI location) {
        res.setIsRedirectTransfer(true);
        res.setRedirectLocation(location.toString());
    }

    public static void storeAuthorizationRequest(final AuthResponse res, final AuthorizationRequest request) {
        res.setSessionAttribute(STORED_REQUEST, request.toQueryString());
    }

    /**
     * Empty when no request is stored, or the stored one no longer parses.
     */
    public static Optional<AuthorizationRequest> restoreAuthorizationRequest(final AuthRequest req) {
        final String stored = req.getSessionAttribute(STORED_REQUEST);
        try {
            return stored == null ? Optional.empty() : Optional.of(getAuthorizationRequest(URLUtils.parseParameters(stored)));
        } catch (ParseException e) {
            return Optional.empty();
        }
    }

    public static void registerAsFinisher(final AuthRequest req, final String stateName) throws SessionException {
        req.getAuthSession(true).addFinisherState(stateName);
    }

    /**
     * Keeps what the token endpoint needs to redeem the code, until the code expires.
     */
    public static void storeContext(final AuthorizationRequest request, final JSONObject accessTokenClaims, final JSONObject customAccessTokenClaims,
                                    final JSONObject idTokenClaims, final JSONObject customIdTokenClaims, final String userId, final String profileId,
                                    final AuthorizationCode code, final Instant expiry) throws AuthStateException {
        final JSONObject context = new JSONObject();
        context.put("authorization_request", request.toQueryString());
        context.put("access_token_claims", accessTokenClaims);
        context.put("custom_access_token_claims", customAccessTokenClaims);
        context.put("id_token_claims", idTokenClaims);
        context.put("custom_id_token_claims", customIdTokenClaims);
        context.put("user_id", userId);
        context.put("profile_id", profileId);
        EsAuth.getOutOfContextDataService().put("oauth2.code." + code.getValue(), context, expiry);
    }

    public static String getPARStoredPath(final String requestUri) {
        return "oauth2.par." + requestUri;
    }
}
