// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2;

import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.auth.states.oauth2.util.ResponseCreationException;

/**
 * Handles the requests of one OAuth 2.0 endpoint: the request itself, then its finish or error.
 */
public interface RequestHandler {

    void handleRequest(AuthRequest req, AuthResponse res) throws ResponseCreationException;

    void finalizeRequestHandling(AuthRequest req, AuthResponse res) throws ResponseCreationException;

    void finalizeRequestHandlingError(AuthRequest req, AuthResponse res) throws ResponseCreationException;
}
