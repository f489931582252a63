// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.datasource;

import ch.nevis.esauth.auth.states.oauth2.Client;
import ch.nevis.esauth.auth.states.oauth2.ScopeMetadata;
import ch.nevis.esauth.service.EsAuth;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * The clients (Nimbus client information JSON under "clients") and scopes (under "scopes") read
 * from a JSON file, and the refresh token contexts, kept in the host's out-of-context store so
 * that every state of the host process finds them.
 */
public class MetaDataSource {

    private static final String REFRESH_TOKEN_KEY = "oauth2.refresh_token.";

    private final Map<ClientID, Client> clients = new HashMap<>();
    private final Map<String, ScopeMetadata> scopes = new HashMap<>();

    public MetaDataSource(final Path file) throws IOException, ParseException {
        final JSONObject json = JSONObjectUtils.parse(Files.readString(file));
        for (Object client : (List<?>) json.getOrDefault("clients", List.of())) {
            final ClientInformation information = ClientInformation.parse(new JSONObject((Map<String, ?>) client));
            clients.put(information.getID(), new Client(information));
        }
        ((Map<String, ?>) json.getOrDefault("scopes", Map.of())).forEach((name, fields) ->
                scopes.put(name, new ScopeMetadata(new JSONObject((Map<String, ?>) fields))));
    }

    public Map<ClientID, Client> getClients() throws DataSourceException {
        return clients;
    }

    public Map<String, ScopeMetadata> getScopes() throws DataSourceException {
        return scopes;
    }

    /**
     * The claims that the scope requests; none for an unknown scope.
     */
    public OIDCClaimsRequest getOIDCClaimsRequestOfScope(final String scope) throws DataSourceException {
        try {
            return scopes.containsKey(scope) ? scopes.get(scope).getClaimsRequest() : new OIDCClaimsRequest();
        } catch (ParseException e) {
            throw new DataSourceException("Invalid claims of scope " + scope, e);
        }
    }

    public void persistRefreshToken(final String token, final JSONObject context, final Instant expiry) throws RefreshTokenContextRegistrationException {
        if (getRefreshTokenContext(token) != null) {
            throw new RefreshTokenContextRegistrationException("Refresh token already registered");
        }
        EsAuth.getOutOfContextDataService().put(REFRESH_TOKEN_KEY + token, context, expiry);
    }

    /**
     * Null for an unknown, expired or revoked refresh token.
     */
    public JSONObject getRefreshTokenContext(final String token) {
        return (JSONObject) EsAuth.getOutOfContextDataService().get(REFRESH_TOKEN_KEY + token);
    }

    public void removeRefreshToken(final String token) {
        EsAuth.getOutOfContextDataService().remove(REFRESH_TOKEN_KEY + token);
    }
}
