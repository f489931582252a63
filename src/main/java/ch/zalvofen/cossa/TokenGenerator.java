/*
 * Builds the token endpoint reply for an OAuth2 token request. It finds the calling client and
 * merges the claims set up for each requested scope with the standard claims that the scope
 * implies. It then creates a bearer access token from a JWT claims set, and a refresh token only
 * when a session flag asks for one. The result is serialized into the AuthResponse as a direct
 * response. A missing client, a serialization error, a JOSE error or a metadata source error is
 * logged and answered as server_error, not passed to the caller.
 */
package ch.zalvofen.cossa;

import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.auth.states.oauth2.Configuration;
import ch.nevis.esauth.auth.states.oauth2.datasource.DataSourceException;
import ch.nevis.esauth.auth.states.oauth2.openid.util.ClaimsRequestUtils;
import ch.nevis.esauth.auth.states.oauth2.util.AccessTokenUtils;
import ch.nevis.esauth.auth.states.oauth2.util.ClaimsUtils;
import ch.nevis.esauth.auth.states.oauth2.util.OAuth2Utils;
import ch.nevis.esauth.auth.states.oauth2.util.ResponseCreationException;
import ch.nevis.esauth.auth.states.oauth2.util.TokenEndpointUtils;
import ch.nevis.esauth.auth.states.oauth2.util.TokenTtlUtils;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.SerializeException;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import net.minidev.json.JSONObject;

@Slf4j
class TokenGenerator {

  public static final String RESPONSE_TOKEN_TYPE_ACCESS_TOKEN =
      "urn:ietf:params:oauth:token-type:access_token";
  public static final String RESPONSE_TOKEN_TYPE_ACCESS_AND_REFRESH_TOKEN =
      "urn:ietf:params:oauth:token-type:access_token";
  public static final String RESPONSE_ATTRIBUTE_ISSUED_TOKEN_TYPE = "issued_token_type";

  /**
   * Creates refresh tokens; it is called only when the session attribute for refresh tokens parses
   * as true.
   */
  private final RefreshTokenGenerator refreshTokenGenerator;


  TokenGenerator(RefreshTokenGenerator refreshTokenGenerator) {
    this.refreshTokenGenerator = refreshTokenGenerator;
  }

  /**
   * On each handled failure the method writes a server_error reply into response and returns
   * normally, so the caller gets no exception for these cases.
   */
  void generateTokens(AuthRequest request, AuthResponse response, TokenRequest tokenRequest, Configuration configuration)
      throws ResponseCreationException {
    try {
      Optional<ClientInformation> clientInformation = TokenEndpointUtils
          .getClientFromRequest(tokenRequest, configuration.getMetaDataSource());
      // Without a known client there is no client id to derive the TTL or the audience from, so
      // nothing is issued.
      if (clientInformation.isEmpty()) {
        log.error("Could not find client information for request");
        TokenEndpointUtils.prepareTokenErrorResponse(response, OAuth2Error.SERVER_ERROR);
        return;
      }
      // Starts empty and gathers, for each scope value, the claims request that the metadata
      // source holds for that scope. For example, the scopes "openid profile" merge both
      // configured requests. A null scope leaves it empty.
      OIDCClaimsRequest customClaimRequest = new OIDCClaimsRequest();
      Scope scope = tokenRequest.getScope();
      if (scope != null) {
        for (Scope.Value value : scope) {
          customClaimRequest = customClaimRequest
              .add(configuration.getMetaDataSource().getOIDCClaimsRequestOfScope(value.getValue()));
        }
      }
      log.error("customClaims: {}", customClaimRequest);
      // Claims implied by the scope for the token response type are resolved on their own and then
      // merged with the per-scope custom claims.
      OIDCClaimsRequest resolvedClaimsRequest = OIDCClaimsRequest.resolve(ResponseType.TOKEN, tokenRequest.getScope());
      log.error("resolvedClaims: {}", resolvedClaimsRequest);
      resolvedClaimsRequest = resolvedClaimsRequest.add(customClaimRequest);
      log.error("resolvedClaimswithCustomClaims: {}", resolvedClaimsRequest);
      ClientID authenticatedClientId = clientInformation.get().getID();
      String subject = request.getSessionAttribute(Constants.SESSION_ATTRIBUTE_SELECTED_PROFILE_ID);
      Duration accessTokenTtl = TokenTtlUtils.getAccessTokenTtl(authenticatedClientId, configuration);
      JSONObject customAccessTokenClaims = ClaimsUtils
          .getCustomAccessTokenClaims(configuration.getCustomAccessTokenClaims(), request, response);
      // Puts the merged claims request into the custom claims object, so it is carried inside the
      // access token claims set built next.
      ClaimsRequestUtils.addUserinfoRequestedClaims(customAccessTokenClaims, resolvedClaimsRequest);

      // The same TTL is passed here and when the bearer token is created, so the claims expiry and
      // the token lifetime agree.
      JWTClaimsSet claimsSet = AccessTokenUtils
          .createAccessTokenClaimsSet(subject, null, scope, authenticatedClientId,
              customAccessTokenClaims, accessTokenTtl, configuration.getIssuerId());

      BearerAccessToken accessToken =
          AccessTokenUtils.createBearerAccessToken(configuration, claimsSet, accessTokenTtl);
      // Refresh Token
      boolean createRefreshToken = Boolean
          .parseBoolean(request.getSessionAttribute(Constants.SESSION_ATTRIBUTE_CREATE_REFRESH_TOKEN));
      // Boolean.parseBoolean gives false for an absent attribute or any value other than "true" in
      // any case. A refresh token is therefore issued only when asked for, and otherwise stays
      // null, so the Tokens object carries no refresh token.
      RefreshToken refreshToken =
          createRefreshToken ? refreshTokenGenerator
              .generate(tokenRequest, configuration, authenticatedClientId, claimsSet,
                  subject) : null;
      String tokenType =
          createRefreshToken ? RESPONSE_TOKEN_TYPE_ACCESS_AND_REFRESH_TOKEN
              : RESPONSE_TOKEN_TYPE_ACCESS_TOKEN;
      // issued_token_type is sent as an extra top-level parameter of the JSON token reply.
      AccessTokenResponse tokenResponse = new AccessTokenResponse(new Tokens(accessToken, refreshToken),
          Map.of(RESPONSE_ATTRIBUTE_ISSUED_TOKEN_TYPE, tokenType));
      OAuth2Utils.serializeToDirectResponse(tokenResponse.toHTTPResponse(), response);
    } catch (SerializeException ex) {
      // Every failure path gives the client the same generic server_error; the details appear only
      // in the log.
      log.error("Couldn't create Access Token Response: {}", ex.getMessage(), ex);
      TokenEndpointUtils.prepareTokenErrorResponse(response, OAuth2Error.SERVER_ERROR);
    } catch (JOSEException ex) {
      log.error("Could not issue Access Token.{}", ex.getMessage(), ex);
      TokenEndpointUtils.prepareTokenErrorResponse(response, OAuth2Error.SERVER_ERROR);
    } catch (DataSourceException ex) {
      log.error("No OAuth / OpenID Connect meta data available: cannot process request", ex);
      TokenEndpointUtils.prepareTokenErrorResponse(response, OAuth2Error.SERVER_ERROR);
    }
  }

}
