// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.token.introspection;

import ch.nevis.esauth.auth.states.oauth2.datasource.MetaDataSource;

import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * Refresh tokens: active while their context is registered and unexpired.
 */
public class RefreshTokenIntrospector implements TokenIntrospector {

    private final MetaDataSource metaDataSource;

    public RefreshTokenIntrospector(final MetaDataSource metaDataSource) {
        this.metaDataSource = metaDataSource;
    }

    JSONObject introspectToJson(final String token) {
        final JSONObject context = metaDataSource.getRefreshTokenContext(token);
        if (context == null) {
            return new JSONObject(Map.of("active", false));
        }
        final JSONObject result = new JSONObject(context);
        result.put("active", true);
        result.put("token_type", "refresh_token");
        return result;
    }

    @Override
    public String introspect(final String token) {
        return introspectToJson(token).toJSONString();
    }
}
