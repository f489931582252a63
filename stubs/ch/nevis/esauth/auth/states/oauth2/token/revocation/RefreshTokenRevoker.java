// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.token.revocation;

import ch.nevis.esauth.auth.states.oauth2.datasource.MetaDataSource;

import net.minidev.json.JSONObject;

/**
 * Revokes a refresh token, only for its own client.
 */
public class RefreshTokenRevoker implements TokenRevoker {

    private final MetaDataSource metaDataSource;

    public RefreshTokenRevoker(final MetaDataSource metaDataSource) {
        this.metaDataSource = metaDataSource;
    }

    @Override
    public boolean revoke(final String token, final String clientId) {
        final JSONObject context = metaDataSource.getRefreshTokenContext(token);
        if (context == null || !clientId.equals(context.get("client_id"))) {
            return false;
        }
        metaDataSource.removeRefreshToken(token);
        return true;
    }
}
