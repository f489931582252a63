// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.token.revocation;

/**
 * Tries the revoker the hint names first, then the other.
 */
public class TokenRevokerImpl implements TokenRevoker {

    private final AccessAndIdTokenRevoker accessAndIdTokenRevoker;
    private final RefreshTokenRevoker refreshTokenRevoker;

    public TokenRevokerImpl(final AccessAndIdTokenRevoker accessAndIdTokenRevoker, final RefreshTokenRevoker refreshTokenRevoker) {
        this.accessAndIdTokenRevoker = accessAndIdTokenRevoker;
        this.refreshTokenRevoker = refreshTokenRevoker;
    }

    @Override
    public boolean revoke(final String token, final String clientId) {
        return revoke(token, null, clientId);
    }

    @Override
    public boolean revoke(final String token, final String tokenTypeHint, final String clientId) {
        final TokenRevoker first = "refresh_token".equals(tokenTypeHint) ? refreshTokenRevoker : accessAndIdTokenRevoker;
        final TokenRevoker second = first == refreshTokenRevoker ? accessAndIdTokenRevoker : refreshTokenRevoker;
        return first.revoke(token, clientId) || second.revoke(token, clientId);
    }
}
