// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.util;

import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.util.URLUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OAuth2Utils {

    private OAuth2Utils() {
    }

    public static Map<String, List<String>> toListMap(final Map<String, String> params) {
        final Map<String, List<String>> result = new HashMap<>();
        params.forEach((name, value) -> result.put(name, List.of(value)));
        return result;
    }

    /**
     * Parses the request's in-args as a token request; Basic credentials become its client
     * authentication.
     */
    public static TokenRequest parseTokenRequest(final AuthRequest request) throws ParseException {
        final HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST, URI.create("http://localhost/token"));
        httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httpRequest.setBody(URLUtils.serializeParameters(toListMap(request.getInArgs())));
        if (request.getBasicAuthUserId() != null) {
            final String credentials = URLEncoder.encode(request.getBasicAuthUserId(), StandardCharsets.UTF_8) + ":"
                    + URLEncoder.encode(String.valueOf(request.getBasicAuthPassword()), StandardCharsets.UTF_8);
            httpRequest.setAuthorization("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return TokenRequest.parse(httpRequest);
    }

    /**
     * Copies status, content type and body into the response the host sends.
     */
    public static void serializeToDirectResponse(final HTTPResponse httpResponse, final AuthResponse response) {
        response.setHttpStatusCode(httpResponse.getStatusCode());
        response.setContentType(httpResponse.getHeaderValue("Content-Type"));
        response.setContent(httpResponse.getBody());
    }
}
