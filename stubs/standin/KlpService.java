// Stand-in for the KLP policy service that CallPolicyVerificationAPI's klpURL names, which can't be
// had here: it checks the Basic credentials and answers a KLP request with the subject's profiles
// from its data file (only the asked profile when profileId is given) and the application.
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KlpService {

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final Path dataFile;
    private final String expectedAuthorization;

    /**
     * Starts the service on localhost at the port (0: a free one). The data file maps each subject
     * to its profiles; it is read anew for each request.
     */
    public KlpService(final int port, final Path dataFile, final String user, final String password) throws IOException {
        this.dataFile = dataFile;
        this.expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/klp", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(final HttpExchange exchange) throws IOException {
        if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            OpenIdProvider.reply(exchange, 401, "Unauthorized");
            return;
        }
        final Map<String, Object> request = mapper.readValue(exchange.getRequestBody(), new TypeReference<>() { });
        final Map<String, List<Map<String, Object>>> data = mapper.readValue(dataFile.toFile(), new TypeReference<>() { });
        final Object profileId = request.get("profileId");
        final List<Map<String, Object>> profiles = data.getOrDefault((String) request.get("swissIdSubject"), List.of()).stream()
                .filter(profile -> profileId == null || profileId.equals(profile.get("profileId")))
                .toList();
        final Map<String, Object> response = new LinkedHashMap<>();
        response.put("application", request.get("application"));
        response.put("profiles", profiles);
        OpenIdProvider.reply(exchange, 200, mapper.writeValueAsString(response));
    }
}
