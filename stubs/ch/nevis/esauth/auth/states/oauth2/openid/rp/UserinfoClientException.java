// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.openid.rp;

public class UserinfoClientException extends Exception {
    public UserinfoClientException(String message) {
        super(message);
    }
}
