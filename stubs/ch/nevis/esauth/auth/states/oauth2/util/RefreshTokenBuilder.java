// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.util;

import ch.nevis.esauth.auth.states.oauth2.datasource.MetaDataSource;
import ch.nevis.esauth.auth.states.oauth2.datasource.RefreshTokenContextRegistrationException;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.time.Instant;
import java.util.List;

import net.minidev.json.JSONObject;

/**
 * Builds a refresh token and registers its context in the metadata source.
 */
public final class RefreshTokenBuilder {

    private final MetaDataSource metaDataSource;
    private final JSONObject context = new JSONObject();

    private RefreshTokenBuilder(final MetaDataSource metaDataSource) {
        this.metaDataSource = metaDataSource;
    }

    public static RefreshTokenBuilder create(final MetaDataSource metaDataSource) {
        return new RefreshTokenBuilder(metaDataSource);
    }

    public RefreshTokenBuilder setSubject(final String subject) {
        return set("sub", subject);
    }

    public RefreshTokenBuilder setGrantedScope(final Scope scope) {
        return set("scope", scope == null ? null : scope.toString());
    }

    public RefreshTokenBuilder setClientId(final ClientID clientId) {
        return set("client_id", clientId.getValue());
    }

    public RefreshTokenBuilder setIssuer(final String issuer) {
        return set("iss", issuer);
    }

    public RefreshTokenBuilder setAudience(final List<String> audience) {
        return set("aud", audience);
    }

    public RefreshTokenBuilder setAuthTime(final long authTime) {
        return set("auth_time", authTime);
    }

    public RefreshTokenBuilder setExpirationDate(final long expirationDate) {
        return set("exp", expirationDate);
    }

    public RefreshTokenBuilder setProfileId(final String profileId) {
        return set("profile_id", profileId);
    }

    private RefreshTokenBuilder set(final String name, final Object value) {
        context.put(name, value);
        return this;
    }

    public RefreshToken buildAndPersist() throws RefreshTokenContextRegistrationException {
        final RefreshToken token = new RefreshToken();
        metaDataSource.persistRefreshToken(token.getValue(), context, Instant.ofEpochSecond((Long) context.get("exp")));
        return token;
    }
}
