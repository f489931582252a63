// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.util;

import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.auth.states.oauth2.Client;
import ch.nevis.esauth.auth.states.oauth2.datasource.DataSourceException;
import ch.nevis.esauth.auth.states.oauth2.datasource.MetaDataSource;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.id.ClientID;

import java.util.Optional;

public final class TokenEndpointUtils {

    private TokenEndpointUtils() {
    }

    /**
     * The registered client whose secret the request carries (Basic or form); empty otherwise.
     */
    public static Optional<Client> authenticateClient(final TokenRequest request, final MetaDataSource metaDataSource) throws DataSourceException {
        final Secret secret;
        if (request.getClientAuthentication() instanceof ClientSecretBasic basic) {
            secret = basic.getClientSecret();
        } else if (request.getClientAuthentication() instanceof ClientSecretPost post) {
            secret = post.getClientSecret();
        } else {
            return Optional.empty();
        }
        final Client client = metaDataSource.getClients().get(request.getClientAuthentication().getClientID());
        return client != null && secret.equals(client.information().getSecret()) ? Optional.of(client) : Optional.empty();
    }

    public static Optional<ClientInformation> getClientFromRequest(final TokenRequest request, final MetaDataSource metaDataSource) throws DataSourceException {
        final ClientID clientID = request.getClientAuthentication() != null ? request.getClientAuthentication().getClientID() : request.getClientID();
        return Optional.ofNullable(metaDataSource.getClients().get(clientID)).map(Client::information);
    }

    public static void prepareTokenErrorResponse(final AuthResponse response, final ErrorObject error) throws ResponseCreationException {
        try {
            OAuth2Utils.serializeToDirectResponse(new TokenErrorResponse(error).toHTTPResponse(), response);
        } catch (RuntimeException e) {
            throw new ResponseCreationException("Could not create token error response", e);
        }
    }

    /**
     * Marks the session to be ended once the response is sent.
     */
    public static void makeSureSessionIsInvalidated(final AuthResponse response) {
        response.setInvalidateSession(true);
    }
}
