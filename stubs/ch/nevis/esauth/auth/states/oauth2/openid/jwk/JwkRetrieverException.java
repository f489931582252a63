// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.openid.jwk;

public class JwkRetrieverException extends Exception {
    public JwkRetrieverException(String message) {
        super(message);
    }
}
