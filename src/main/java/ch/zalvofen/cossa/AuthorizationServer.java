/*
 * Acts as an OAuth 2.0 authorization server step inside the authentication engine: init builds the
 * configuration, an HTTP client, the authorization endpoint handler and two-part token
 * introspection and revocation services, which the introspect and revoke methods then delegate to.
 * process always routes a request to the authorization endpoint and records that choice as a
 * session attribute. finish and handleError read that attribute back to pick the matching
 * finalizer, so process must run before either of them in the same session.
 * validateBasicAuthorizationHeader decodes a Basic credential, looks the client up in the metadata
 * source and checks its secret according to the client type.
 */
package ch.zalvofen.cossa;

import ch.nevis.esauth.BadConfigurationException;
import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.auth.engine.AuthState;
import ch.nevis.esauth.auth.engine.AuthStateException;
import ch.nevis.esauth.auth.states.oauth2.Client;
import ch.nevis.esauth.auth.states.oauth2.Configuration;
import ch.nevis.esauth.auth.states.oauth2.RequestHandler;
import ch.nevis.esauth.auth.states.oauth2.TraceDef;
import ch.nevis.esauth.auth.states.oauth2.datasource.DataSourceException;
import ch.nevis.esauth.auth.states.oauth2.datasource.MetaDataSource;
import ch.nevis.esauth.auth.states.oauth2.token.introspection.AccessAndIdTokenIntrospector;
import ch.nevis.esauth.auth.states.oauth2.token.introspection.RefreshTokenIntrospector;
import ch.nevis.esauth.auth.states.oauth2.token.introspection.TokenIntrospector;
import ch.nevis.esauth.auth.states.oauth2.token.introspection.TokenIntrospectorImpl;
import ch.nevis.esauth.auth.states.oauth2.token.revocation.AccessAndIdTokenRevoker;
import ch.nevis.esauth.auth.states.oauth2.token.revocation.RefreshTokenRevoker;
import ch.nevis.esauth.auth.states.oauth2.token.revocation.TokenRevoker;
import ch.nevis.esauth.auth.states.oauth2.token.revocation.TokenRevokerImpl;
import ch.nevis.esauth.auth.states.oauth2.util.ResponseCreationException;
import ch.nevis.esauth.util.BasicUtil;
import ch.nevis.esauth.util.OAuthPerformanceUtil;
import ch.nevis.esauth.util.httpclient.api.HttpClient;
import ch.nevis.esauth.util.httpclient.api.HttpClients;

import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.client.ClientType;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.MapUtils;

import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

public class AuthorizationServer extends AuthState implements TraceDef, TokenIntrospector, TokenRevoker {

    private Configuration configuration;
    /**
     * Session attribute key under which process stores the endpoint enum name, which finish and
     * handleError read back.
     */
    private final String TARGET_ENDPOINT = "oauth2.target_endpoint";
    private RequestHandler authorizationEndpoint;
    private RequestHandler tokenEndpoint;
    private TokenIntrospector tokenIntrospector;
    private TokenRevoker tokenRevoker;
    private HttpClient httpClient;


    /**
     * Values are stored in the session by their name(), so renaming a constant breaks
     * Endpoint.valueOf for sessions that already hold the old name.
     */
    private enum Endpoint {
        TOKEN_ENDPOINT, AUTHORIZATION_ENDPOINT
    }

    public enum Results {

        INVALID_CLIENT,
        INVALID_REDIRECT_URI,
        VALID_AUTHORIZATION_REQUEST,
        VALID_AUTHORIZATION_REQUEST_AUTHENTICATION_REQUIRED,
        INVALID_AUTHORIZATION_REQUEST,
        VALID_TOKEN_REQUEST,
        INVALID_TOKEN_REQUEST,
        INVALID_REQUEST_URI,
        LOGIN_REQUIRED,
        AUTHENTICATION_SUCCESSFUL_WITHOUT_LOGIN,
        SERVER_ERROR;

        /**
         * Renders the constant in lower case with hyphens, so VALID_TOKEN_REQUEST becomes
         * "valid-token-request".
         */
        public String toString() {
            String s = super.toString().replace("_", "-");
            return s.toLowerCase();
        }

    }

    @Override
    public void init(Properties cfg) throws BadConfigurationException {
        // The configuration is built first because the introspector and revoker below read their
        // verifier, decrypter and metadata source from it.
        this.configuration = new Configuration(cfg);

        // Only properties with the prefix openid.jwks. are passed to the HTTP client, which
        // collaborators reach through getHttpClient.
        this.httpClient = HttpClients.create(BasicUtil.getSubProperties(cfg, "openid.jwks."));

        // The endpoint is given this server, whose configuration and HTTP client are already set
        // at this point; process, finish and handleError all use it, so init must complete before
        // any of them.
        this.authorizationEndpoint = new AuthorizationEndpoint(this);
        this.tokenIntrospector = createTokenIntrospector(getName(), configuration);
        this.tokenRevoker = createTokenRevoker(getName(), configuration);
    }

    public void process(AuthRequest req, AuthResponse res) throws AuthStateException {

        try {
            // The elapsed milliseconds of the authorization handling are appended to the
            // performance report under process_authorization; a failure skips the report because
            // the exception leaves the try block first.
            long startTime = System.currentTimeMillis();
            res.setSessionAttribute(TARGET_ENDPOINT, Endpoint.AUTHORIZATION_ENDPOINT.toString());
            LOG.debug("Request identified as authorization request. Dispatching to authorization endpoint.");
            authorizationEndpoint.handleRequest(req, res);
            long endTime = System.currentTimeMillis();
            OAuthPerformanceUtil.appendToReport("process_authorization", endTime - startTime);
        } catch (ResponseCreationException e) {
            // Response creation failures are rewrapped as the engine's AuthStateException, keeping
            // the message and the cause.
            throw new AuthStateException(e.getMessage(), e);
        }
    }


    public void finish(AuthRequest req, AuthResponse res) throws AuthStateException {

        try {
            // Endpoint.valueOf needs the exact enum name stored by process; a missing attribute
            // (null) makes it throw NullPointerException and an unknown name makes it throw
            // IllegalArgumentException, and neither is caught here.
            Endpoint targetEndpoint = Endpoint.valueOf(req.getSessionAttribute(TARGET_ENDPOINT));

            if (targetEndpoint.equals(Endpoint.AUTHORIZATION_ENDPOINT)) {

                LOG.debug("Dispatching to Authorization Endpoint finisher.");
                authorizationEndpoint.finalizeRequestHandling(req, res);
            } else if (targetEndpoint.equals(Endpoint.TOKEN_ENDPOINT)) {

                LOG.debug("Dispatching to Token Endpoint finisher.");
                tokenEndpoint.finalizeRequestHandling(req, res);
            }
        } catch (ResponseCreationException e) {
            throw new AuthStateException(e.getMessage(), e);
        }
    }


    /**
     * Unlike finish, this method declares no checked exception, so failures while building the
     * error response are logged and swallowed: the message goes to error level and the stack trace
     * only to debug.
     */
    public void handleError(AuthRequest req, AuthResponse res) {

        try {
            Endpoint targetEndpoint = Endpoint.valueOf(req.getSessionAttribute(TARGET_ENDPOINT));

            if (targetEndpoint.equals(Endpoint.AUTHORIZATION_ENDPOINT)) {

                LOG.debug("Dispatching to Authorization Endpoint error finisher.");
                authorizationEndpoint.finalizeRequestHandlingError(req, res);
            } else if (targetEndpoint.equals(Endpoint.TOKEN_ENDPOINT)) {

                LOG.debug("Dispatching to Token Endpoint error finisher.");
                tokenEndpoint.finalizeRequestHandlingError(req, res);
            }
        } catch (ResponseCreationException ex) {
            LOG.error(ex.getMessage());
            LOG.debug("Exception occurred:", ex);
        }
    }


    public Configuration getConfiguration() {
        return configuration;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Both introspect overloads and both revoke overloads only forward to the services built in
     * init, so init must have run first.
     */
    @Override
    public String introspect(String token) {
        return tokenIntrospector.introspect(token);
    }

    @Override
    public String introspect(String token, String tokenTypeHint) {
        return tokenIntrospector.introspect(token, tokenTypeHint);
    }

    /**
     * Builds a two-part introspector. Access and ID tokens are checked with the configured
     * signature verifier and decrypter under this state's name, refresh tokens go through the
     * metadata source, and TokenIntrospectorImpl combines the two.
     */
    private static TokenIntrospector createTokenIntrospector(String name, Configuration configuration) {
        AccessAndIdTokenIntrospector accessTokenIntrospector = new AccessAndIdTokenIntrospector(name, configuration.getTokenSignatureVerifier(), configuration.getTokenDecrypter());
        RefreshTokenIntrospector refreshTokenIntrospector = new RefreshTokenIntrospector(configuration.getMetaDataSource());
        return new TokenIntrospectorImpl(accessTokenIntrospector, refreshTokenIntrospector);
    }

    /**
     * Takes the Base64 part of a Basic authorization header without the "Basic " prefix, because
     * the decoder rejects the space. For "client:secret" it checks client "client" with secret
     * "secret", and for "client:" it checks with a null secret. An unknown client or a wrong
     * secret ends in IllegalArgumentException, and an empty client map ends in
     * DataSourceException.
     */
    public void validateBasicAuthorizationHeader(String authorizationHeaderData) throws IllegalArgumentException, DataSourceException {
        String[] authorizationData = parseAuthorizationHeader(authorizationHeaderData);
        ClientID clientId = new ClientID(authorizationData[0]);
        String secret = authorizationData.length == 2 ? authorizationData[1] :  null;
        LOG.debug("Validating authorization header with clientID {}", authorizationData[0]);

        MetaDataSource metaDataSource = configuration.getMetaDataSource();
        try {
            Optional<Client> clientOptional = clientFromMetadata(clientId, metaDataSource);

            if (clientOptional.isEmpty()) {
                LOG.error("Client '{}' doesn't exist", clientId.getValue());
                throw new IllegalArgumentException("Client doesn't exists");
            }

            Client client = clientOptional.get();
            ClientInformation clientInformation = client.information();
            checkSecret(client.type(), clientInformation, secret);

        } catch (DataSourceException ex) {
            LOG.error("No OAuth / OpenID Connect meta data available: cannot process request", ex);
            throw ex;
        }
    }

    /**
     * String.split splits on every colon and drops trailing empty parts. So "id:pw" gives two
     * parts and is accepted, and "id:" gives ["id"] and is accepted because it ends with a colon.
     * "a:b:c" gives three parts and is rejected, and ":" gives an empty array and is rejected.
     * Invalid Base64 makes the decoder throw IllegalArgumentException, and the bytes are turned
     * into text with the platform default charset.
     */
    public String[] parseAuthorizationHeader (String authorizationHeader) throws IllegalArgumentException {
        String parsedAuthorizationHeader = new String(Base64.getDecoder().decode(authorizationHeader));
        String[] authorizationData = parsedAuthorizationHeader.split(":");

        if (!parsedAuthorizationHeader.endsWith(":")) {
            if (authorizationData.length != 2) {
                throw new IllegalArgumentException("Invalid basic authorization header");
            }
        } else if (authorizationData.length == 0) {
            throw new IllegalArgumentException("Invalid basic authorization header");
        }

        return authorizationData;
    }

    @Override
    public boolean revoke(String token, String clientId) {
        return tokenRevoker.revoke(token, clientId);
    }

    @Override
    public boolean revoke(String token, String tokenTypeHint, String clientId) {
        return tokenRevoker.revoke(token, tokenTypeHint, clientId);
    }

    /**
     * Mirrors createTokenIntrospector: access and ID token revocation gets the whole
     * configuration, refresh token revocation gets the metadata source, and TokenRevokerImpl joins
     * the two.
     */
    private static TokenRevoker createTokenRevoker(String name, Configuration configuration) {
        AccessAndIdTokenRevoker accessTokenRevoker = new AccessAndIdTokenRevoker(name, configuration);
        RefreshTokenRevoker refreshTokenRevoker = new RefreshTokenRevoker(configuration.getMetaDataSource());
        return new TokenRevokerImpl(accessTokenRevoker, refreshTokenRevoker);
    }

    /**
     * Applies rules by client type. A public client with no stored secret passes at once. A public
     * client with a stored secret, or a confidential client, needs a non-empty provided secret.
     * Every client that gets past these checks must then match its stored secret by Secret
     * equality.
     */
    private void checkSecret(ClientType clientType, ClientInformation clientInformation, String secret) {
        if (ClientType.PUBLIC.equals(clientType)) {
            if (clientInformation.getSecret() == null) {
                return;
            } else if (clientInformation.getSecret() != null && (secret == null || secret.isEmpty())) {
                String msg = String.format("Client '%s' with type is public and secret set, but authorization header doesn't provide any secret for validate", clientInformation.getID());
                LOG.error(msg);
                throw new IllegalArgumentException(msg);
            }
        }

        if (ClientType.CONFIDENTIAL.equals(clientType) && (secret == null || secret.isEmpty())) {
            String msg = String.format("Client '%s' with type is confidential, but authorization header doesn't provide any secret for validate", clientInformation.getID());
            LOG.error(msg);
            throw new IllegalArgumentException(msg);

        }

        Secret clientSecret = new Secret(secret);

        if (!clientInformation.getSecret().equals(clientSecret)) {
            LOG.error(String.format("Provided secret for client '%s' doesn't match", clientInformation.getID()));
            throw new IllegalArgumentException("Client secret doesn't match");
        }
    }

    /**
     * Package-visible lookup by client ID; an unknown ID yields an empty Optional, while an empty
     * client map throws DataSourceException from getClientsFromMetadata instead.
     */
    static Optional<Client> clientFromMetadata(ClientID clientId, MetaDataSource metaDataSource) throws DataSourceException {
        Client client = getClientsFromMetadata(metaDataSource).get(clientId);

        return Optional.ofNullable(client);
    }

    private static Map<ClientID, Client> getClientsFromMetadata(MetaDataSource metaDataSource) throws DataSourceException {
        Map<ClientID, Client> clients = metaDataSource.getClients();

        // An empty client map means no metadata is loaded at all, so it is reported as a data
        // source problem rather than as an unknown client.
        if (MapUtils.isEmpty(clients)) {
            throw new DataSourceException("No OAuth / OpenID Connect meta data available.");
        }

        return clients;
    }
}
