// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * What the states answer: the result that picks the next state, an error, a direct response or a
 * redirect, notes, and session attributes through the request's session.
 */
@Getter
@Setter
public class AuthResponse {

    private final AuthRequest request;
    private final Map<String, String> notes = new HashMap<>();
    private final List<AuthMarker> authMarkers = new ArrayList<>();
    private String result;
    private int errorCode;
    private String errorText;
    private String content;
    private String contentType;
    private int httpStatusCode;
    private boolean redirectTransfer;
    private String redirectLocation;
    private boolean invalidateSession;

    public AuthResponse(final AuthRequest request) {
        this.request = request;
    }

    public void setError(final int errorCode, final String errorText) {
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public void setIsRedirectTransfer(final boolean redirectTransfer) {
        this.redirectTransfer = redirectTransfer;
    }

    public void markAuthentication(final AuthMarker marker) {
        authMarkers.add(marker);
    }

    public void setUserId(final String userId) {
        request.currentSession(true).setUserId(userId);
    }

    public void setSessionAttribute(final String name, final String value) {
        request.currentSession(true).setAttribute(name, value);
    }

    public String getNote(final String name) {
        return notes.get(name);
    }

    public void setNote(final String name, final String value) {
        notes.put(name, value);
    }
}
