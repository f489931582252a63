// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.util.httpclient.api;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * The host's HTTP client, over java.net.http.
 */
public class HttpClient {

    private final java.net.http.HttpClient client;
    private final Duration timeout;

    HttpClient(final Duration timeout) {
        this.client = java.net.http.HttpClient.newBuilder().connectTimeout(timeout).build();
        this.timeout = timeout;
    }

    /**
     * A status of 400 or more is an IOException.
     */
    Http.Response send(final HttpRequest.Builder request) throws IOException {
        try {
            final HttpResponse<String> response = client.send(request.timeout(timeout).build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() >= 400) {
                throw new IOException("HTTP status " + response.statusCode() + " from " + response.uri());
            }
            return new Http.Response(response.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
