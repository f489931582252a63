// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2;

import ch.nevis.esauth.BadConfigurationException;
import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.auth.engine.AuthState;
import ch.nevis.esauth.auth.engine.AuthStateException;
import ch.nevis.esauth.auth.states.oauth2.datasource.DataSourceException;
import ch.nevis.esauth.auth.states.oauth2.util.AccessTokenUtils;
import ch.nevis.esauth.auth.states.oauth2.util.OAuth2Utils;
import ch.nevis.esauth.auth.states.oauth2.util.RefreshTokenBuilder;
import ch.nevis.esauth.auth.states.oauth2.util.ResponseCreationException;
import ch.nevis.esauth.auth.states.oauth2.util.TokenEndpointUtils;
import ch.nevis.esauth.auth.states.oauth2.util.TokenTtlUtils;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.time.Duration;
import java.time.Instant;
import java.util.Properties;

import net.minidev.json.JSONObject;

/**
 * The host's OAuth 2.0 authorization server state, as far as its token endpoint answers a refresh
 * token handed to it as the subject token: the client is checked, the refresh token looked up and
 * valid, then new access and refresh tokens for the same subject and scope are sent.
 */
public class AuthorizationServer extends AuthState {

    private Configuration configuration;

    @Override
    public void init(final Properties cfg) throws BadConfigurationException {
        configuration = new Configuration(cfg);
    }

    @Override
    public void process(final AuthRequest req, final AuthResponse res) throws AuthStateException {
        try {
            final TokenRequest tokenRequest = OAuth2Utils.parseTokenRequest(req);
            final var client = TokenEndpointUtils.authenticateClient(tokenRequest, configuration.getMetaDataSource());
            if (client.isEmpty()) {
                tokenError(req, res, OAuth2Error.INVALID_CLIENT);
                return;
            }
            final ClientID clientID = client.get().information().getID();
            // Only a token-exchange grant that carries the refresh token as its subject token
            // passes this cast. A standard OAuth 2.0 refresh_token grant (RFC 6749) throws
            // ClassCastException here and is answered with invalid_request below, as is every
            // other grant type.
            final String refreshToken = ((TokenExchangeGrant) tokenRequest.getAuthorizationGrant()).getSubjectToken().getValue();
            final JSONObject context = configuration.getMetaDataSource().getRefreshTokenContext(refreshToken);
            if (context == null || !clientID.getValue().equals(context.get("client_id"))) {
                tokenError(req, res, OAuth2Error.INVALID_GRANT);
                return;
            }
            final Scope scope = Scope.parse((String) context.get("scope"));
            final String subject = (String) context.get("sub");
            final Duration accessTokenTtl = TokenTtlUtils.getAccessTokenTtl(clientID, configuration);
            final JWTClaimsSet claims = AccessTokenUtils.createAccessTokenClaimsSet(subject, null, scope, clientID, new JSONObject(),
                    accessTokenTtl, configuration.getIssuerId());
            final Instant now = Instant.now();
            final var newRefreshToken = RefreshTokenBuilder.create(configuration.getMetaDataSource())
                    .setSubject(subject)
                    .setGrantedScope(scope)
                    .setClientId(clientID)
                    .setIssuer(configuration.getIssuerId())
                    .setAuthTime(now.getEpochSecond())
                    .setExpirationDate(now.plus(TokenTtlUtils.getRefreshTokenTtl(clientID, configuration)).getEpochSecond())
                    .setProfileId((String) context.get("profile_id"))
                    .buildAndPersist();
            final Tokens tokens = new Tokens(AccessTokenUtils.createBearerAccessToken(configuration, claims, accessTokenTtl), newRefreshToken);
            OAuth2Utils.serializeToDirectResponse(new AccessTokenResponse(tokens).toHTTPResponse(), res);
        } catch (ClassCastException | com.nimbusds.oauth2.sdk.ParseException e) {
            tokenError(req, res, OAuth2Error.INVALID_REQUEST);
        } catch (DataSourceException | com.nimbusds.jose.JOSEException e) {
            tokenError(req, res, OAuth2Error.SERVER_ERROR);
        }
    }

    private void tokenError(final AuthRequest req, final AuthResponse res, final com.nimbusds.oauth2.sdk.ErrorObject error) throws AuthStateException {
        try {
            TokenEndpointUtils.prepareTokenErrorResponse(res, error);
            setTransition(req, res, "invalid-token-request");
        } catch (ResponseCreationException e) {
            throw new AuthStateException(e);
        }
    }
}
