// The example host's login (the host's part, not the plug-in's).
package host;

import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.auth.engine.AuthState;

/**
 * Logs in the user named by the request's parameter "user" with the profile of "profile"; without
 * a user it sets no result, which the configuration leads to the error end.
 */
public class Login extends AuthState {

    @Override
    public void process(final AuthRequest request, final AuthResponse response) {
        final String user = request.getInArg("user");
        if (user != null && !user.isBlank()) {
            response.setUserId(user);
            response.setSessionAttribute("ch.zalvofen.nevisidm.profileId", request.getInArg("profile"));
            response.setResult("ok");
        }
    }
}
