// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.util;

import ch.nevis.esauth.auth.states.oauth2.Configuration;

import com.nimbusds.oauth2.sdk.id.ClientID;

import java.time.Duration;

public final class TokenTtlUtils {

    private TokenTtlUtils() {
    }

    public static Duration getAccessTokenTtl(final ClientID clientID, final Configuration configuration) {
        return configuration.getAccessTokenLifetime();
    }

    public static Duration getRefreshTokenTtl(final ClientID clientID, final Configuration configuration) {
        return configuration.getRefreshTokenLifetime();
    }
}
