// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.token.revocation;

/**
 * RFC 7009 token revocation: true when the client's token was revoked.
 */
public interface TokenRevoker {

    boolean revoke(String token, String clientId);

    default boolean revoke(String token, String tokenTypeHint, String clientId) {
        return revoke(token, clientId);
    }
}
