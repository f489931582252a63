// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.util.httpclient.api;

import java.time.Duration;
import java.util.Properties;

public final class HttpClients {

    private HttpClients() {
    }

    /**
     * Reads "http.client.timeout.seconds" (default 10).
     */
    public static HttpClient create(final Properties properties) {
        return new HttpClient(Duration.ofSeconds(Long.parseLong(properties.getProperty("http.client.timeout.seconds", "10"))));
    }
}
