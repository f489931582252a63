// The example host: it plays the nevisAuth engine's part for the states of this plug-in and no more.
package host;

import ch.nevis.esauth.BadConfigurationException;
import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.auth.engine.AuthState;
import ch.nevis.esauth.auth.engine.AuthStateException;
import ch.nevis.esauth.auth.states.oauth2.datasource.DataSourceException;
import ch.nevis.esauth.sess.Session;
import ch.nevis.esauth.util.BasicUtil;
import ch.zalvofen.cossa.AuthorizationServer;

import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the states from one configuration: per state NAME its class (NAME.class), its properties
 * (NAME.*), the next state for each result (NAME.on.RESULT) and for none (NAME.default), where
 * "done" and "error" are the ends; host.path.PATH names the state that serves a path. It serves
 * HTTP on localhost at host.port and runs each request through the states.
 */
public class ExampleHost {

    /**
     * The two end names a transition can lead to: run stops on either, and serve picks finish or
     * handleError for the finisher states, and 200 or 400 for a plain reply, by whether the end
     * reached is DONE.
     */
    private static final String DONE = "done";
    private static final String ERROR = "error";

    private final Properties config;
    /**
     * Filled only by the constructor, one instance per configured name; that single instance
     * serves every request routed to it.
     */
    private final Map<String, AuthState> states = new HashMap<>();
    /**
     * Sessions by the id that the Set-Cookie header hands out; read and written from the request
     * handlers, so a concurrent map is used.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private HttpServer server;

    /**
     * Creates each state by class name, names it and calls its init once.
     */
    public ExampleHost(final Properties config) throws ReflectiveOperationException, BadConfigurationException {
        this.config = config;
        // Each key ending in ".class" defines one state; e.g. "Login.class" gives the name
        // "Login", and init receives the properties under the prefix "Login.".
        for (String key : config.stringPropertyNames()) {
            if (key.endsWith(".class")) {
                final String name = key.substring(0, key.length() - ".class".length());
                // The class needs a no-argument constructor, and a class that is not an AuthState
                // fails the cast here, so the host never starts.
                final AuthState state = (AuthState) Class.forName(config.getProperty(key)).getDeclaredConstructor().newInstance();
                state.setName(name);
                state.init(BasicUtil.getSubProperties(config, name + "."));
                states.put(name, state);
            }
        }
    }

    /**
     * Serves the configured paths; returns the port.
     */
    public int start() throws IOException {
        // A host.port of 0 lets the system pick a free port, which is why the bound port is read
        // back from the address and returned.
        server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(config.getProperty("host.port"))), 0);
        // Each host.path.PATH entry maps a context path to the first state run for it, e.g. a key
        // host.path./oauth/authorize starts that path at the state its value names.
        BasicUtil.getSubProperties(config, "host.path.").forEach((path, state) -> server.createContext((String) path, exchange -> serve(exchange, (String) state)));
        // Introspection and revocation do not go through the transitions; they call the
        // authorization-server state directly.
        server.createContext(config.getProperty("host.introspect.path"), exchange -> introspectOrRevoke(exchange, false));
        server.createContext(config.getProperty("host.revoke.path"), exchange -> introspectOrRevoke(exchange, true));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(final String[] args) throws Exception {
        final Properties config = new Properties();
        // args[0] is the path of the configuration file.
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            config.load(reader);
        }
        try {
            // The constructor creates and inits every state before any port is bound, so a bad
            // configuration is reported here and nothing is served.
            System.out.println("Example host: http://localhost:" + new ExampleHost(config).start());
        } catch (BadConfigurationException e) {
            System.err.println("Bad configuration: " + e.getMessage());
            System.exit(1);
        }
    }

    private void serve(final HttpExchange exchange, final String firstState) throws IOException {
        final String[] basic = basicCredentials(exchange);
        final String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        // Takes the value of the session cookie, e.g. "a=1; session=abc; b=2" gives "abc"; a
        // header without "session=" is looked up unchanged.
        final Session session = cookie == null ? null : sessions.get(cookie.replaceFirst(".*session=([^;]*).*", "$1"));
        final AuthRequest request = new AuthRequest(parameters(exchange), basic == null ? null : basic[0], basic == null ? null : basic[1], session);
        final AuthResponse response = new AuthResponse(request);
        final String end = run(firstState, request, response);
        // Only when the request ends up with a session are finisher states run and the session
        // stored or dropped.
        final Session current = request.currentSession(false);
        if (current != null) {
            // Finisher states registered during run get finish after DONE and handleError after
            // any other end; a failing finisher records error 1, but the loop goes on with the
            // rest.
            for (String finisher : current.getFinisherStates()) {
                try {
                    if (DONE.equals(end)) {
                        states.get(finisher).finish(request, response);
                    } else {
                        states.get(finisher).handleError(request, response);
                    }
                } catch (AuthStateException e) {
                    response.setError(1, e.getMessage());
                }
            }
            // Cleared so that finishers run only for the request that registered them.
            current.resetFinisherStates();
            current.setNew(false);
            // An invalidated session is removed and gets no cookie; any other session is stored
            // under its id and its cookie is sent again on each response.
            if (response.isInvalidateSession()) {
                sessions.remove(current.getId());
            } else {
                sessions.put(current.getId(), current);
                exchange.getResponseHeaders().set("Set-Cookie", "session=" + current.getId() + "; Path=/; HttpOnly");
            }
        }
        // Precedence of the reply: a redirect (302 with no body, length -1), then content a state
        // set (its status, or 200 when none), else plain text, e.g. end "error" without error text
        // gives 400 with body "error".
        if (response.isRedirectTransfer()) {
            exchange.getResponseHeaders().set("Location", response.getRedirectLocation());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else if (response.getContent() != null) {
            send(exchange, response.getHttpStatusCode() > 0 ? response.getHttpStatusCode() : 200, response.getContentType(), response.getContent());
        } else {
            send(exchange, DONE.equals(end) ? 200 : 400, "text/plain", response.getErrorText() == null ? end : response.getErrorText());
        }
    }

    /**
     * Runs process along the transitions; returns the end reached.
     */
    private String run(final String firstState, final AuthRequest request, final AuthResponse response) {
        String name = firstState;
        while (!DONE.equals(name) && !ERROR.equals(name)) {
            // Cleared so that a state that sets no result falls through to its default rather than
            // reusing the previous state's result.
            response.setResult(null);
            try {
                states.get(name).process(request, response);
            } catch (AuthStateException e) {
                // An exception ends the run at once at ERROR, without consulting transitions; its
                // message becomes the error text.
                response.setError(1, e.getMessage());
                return ERROR;
            }
            // Tries NAME.on.RESULT, then NAME.default, then ERROR; e.g. Login with result "ok"
            // reads Login.on.ok, while no result concatenates to Login.on.null, which normally is
            // unset, so Login.default decides.
            name = config.getProperty(name + ".on." + response.getResult(), config.getProperty(name + ".default", ERROR));
        }
        return name;
    }

    private void introspectOrRevoke(final HttpExchange exchange, final boolean revoke) throws IOException {
        // The state named by host.oauth.state; the cast requires it to be an AuthorizationServer.
        final AuthorizationServer authorizationServer = (AuthorizationServer) states.get(config.getProperty("host.oauth.state"));
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        final Map<String, String> parameters = parameters(exchange);
        try {
            // Strips the "Basic " prefix; a missing header is passed on as an empty value for the
            // validation to judge.
            final String credentials = header == null ? "" : header.replaceFirst("^Basic ", "");
            authorizationServer.validateBasicAuthorizationHeader(credentials);
            if (revoke) {
                final boolean revoked = authorizationServer.revoke(parameters.get("token"), parameters.get("token_type_hint"),
                        authorizationServer.parseAuthorizationHeader(credentials)[0]);
                // A refused revocation answers 400 with unauthorized_client.
                send(exchange, revoked ? 200 : 400, "application/json", revoked ? "{}" : "{\"error\":\"unauthorized_client\"}");
            } else {
                send(exchange, 200, "application/json", authorizationServer.introspect(parameters.get("token"), parameters.get("token_type_hint")));
            }
        } catch (IllegalArgumentException | DataSourceException e) {
            send(exchange, 401, "text/plain", e.getMessage());
        }
    }

    /**
     * The query and form parameters, the first value of each.
     */
    private static Map<String, String> parameters(final HttpExchange exchange) throws IOException {
        // Copied into a map this code can write to; body parameters then overwrite query
        // parameters of the same name, e.g. query a=1 and body a=2 give a=2.
        final Map<String, List<String>> parsed = new HashMap<>(URLUtils.parseParameters(exchange.getRequestURI().getRawQuery()));
        parsed.putAll(URLUtils.parseParameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        final Map<String, String> parameters = new HashMap<>();
        // Only the first value of a repeated name is kept: a=1&a=2 gives a=1.
        parsed.forEach((name, values) -> parameters.put(name, values.get(0)));
        return parameters;
    }

    private static String[] basicCredentials(final HttpExchange exchange) {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        // substring(6) skips "Basic "; a value that is not Base64 throws IllegalArgumentException
        // from here.
        final String decoded = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        // The limit 2 keeps colons in the password ("u:p:q" gives "u" and "p:q"), and a value
        // without a colon gets one appended, so "u" gives "u" and "".
        return (decoded.contains(":") ? decoded : decoded + ":").split(":", 2);
    }

    private static void send(final HttpExchange exchange, final int status, final String contentType, final String body) throws IOException {
        // The length sent is the UTF-8 byte count, not the character count, so non-ASCII bodies
        // are framed correctly.
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A null content type defaults to text/plain.
        exchange.getResponseHeaders().set("Content-Type", contentType == null ? "text/plain" : contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
