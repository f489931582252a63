/*
 * Handles refresh-token requests with the standard authorization-server processing, then makes
 * itself the only finisher state. Its finish and handleError both rewrite the JSON response body,
 * adding an issued-token-type field when both an access token and a refresh token were issued.
 * Both replace the body with a server_error token error if it cannot be parsed, and both
 * invalidate the session in every case.
 */
package ch.zalvofen.cossa;

import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.auth.engine.AuthStateException;
import ch.nevis.esauth.auth.states.oauth2.AuthorizationServer;
import ch.nevis.esauth.auth.states.oauth2.util.ResponseCreationException;
import ch.nevis.esauth.auth.states.oauth2.util.TokenEndpointUtils;
import ch.nevis.esauth.sess.Session;
import ch.nevis.session.SessionException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.oauth2.sdk.OAuth2Error;

import lombok.extern.slf4j.Slf4j;

import net.minidev.json.JSONObject;

@Slf4j
public class TokenExchangeEndpointRefresh extends AuthorizationServer {

    /**
     * Reused for every read and write of the response JSON.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void process(final AuthRequest request, final AuthResponse response) throws AuthStateException {
        super.process(request, response);
        try {
            final Session authSession = request.getAuthSession(false);
            // Earlier finisher registrations are cleared so only this state's finish runs after
            // the parent's processing.
            authSession.resetFinisherStates();
            log.debug("Setting FinisherState: " + this.getName());
            authSession.addFinisherState(this.getName());

        } catch (SessionException e) {
            throw new AuthStateException(e);
        }
    }

    public void handleError(AuthRequest request, AuthResponse response) {
        try {
            log.debug("Start finishing response.");
            enhanceResponseWithIssuedTokenType(response);
        } catch (JsonProcessingException e) {
            try {
                TokenEndpointUtils.prepareTokenErrorResponse(response, OAuth2Error.SERVER_ERROR);
            } catch (ResponseCreationException ex) {
                log.error("Failed to generate error response", ex);
            }
        } finally {
            // The finally block invalidates the session even when building the error response
            // failed.
            TokenEndpointUtils.makeSureSessionIsInvalidated(response);
        }
    }

    public void finish(final AuthRequest request, final AuthResponse response) {
        try {
            enhanceResponseWithIssuedTokenType(response);
        } catch (JsonProcessingException e) {
            try {
                TokenEndpointUtils.prepareTokenErrorResponse(response, OAuth2Error.SERVER_ERROR);
            } catch (ResponseCreationException ex) {
                log.error("Failed to generate error response", ex);
            }
        } finally {
            TokenEndpointUtils.makeSureSessionIsInvalidated(response);
        }
    }

    /**
     * Leaves the content untouched unless both token keys are present, so a response carrying only
     * an access token, or an error body, passes through unchanged.
     */
    private void enhanceResponseWithIssuedTokenType(AuthResponse response) throws JsonProcessingException {
        JSONObject object = objectMapper.readValue(response.getContent(), JSONObject.class);
        if (object.containsKey("access_token") && object.containsKey("refresh_token")) {
            object.put(TokenGenerator.RESPONSE_ATTRIBUTE_ISSUED_TOKEN_TYPE, TokenGenerator.RESPONSE_TOKEN_TYPE_ACCESS_AND_REFRESH_TOKEN);
            final String newContent = objectMapper.writeValueAsString(object);
            response.setContent(newContent);
            log.debug("Generated new content with issued token type");
        }
    }

}
