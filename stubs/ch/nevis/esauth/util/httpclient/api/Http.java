// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.util.httpclient.api;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpRequest;

/**
 * Builds GET and POST requests for the HttpClient.
 */
public final class Http {

    private Http() {
    }

    public static RequestBuilder get() {
        return new RequestBuilder("GET");
    }

    public static RequestBuilder post() {
        return new RequestBuilder("POST");
    }

    public static EntityBuilder entity() {
        return new EntityBuilder();
    }

    public static final class RequestBuilder {
        private final String method;
        private final HttpRequest.Builder builder = HttpRequest.newBuilder();
        private Entity entity;

        private RequestBuilder(final String method) {
            this.method = method;
        }

        public RequestBuilder url(final URI url) {
            builder.uri(url);
            return this;
        }

        public RequestBuilder url(final String url) {
            return url(URI.create(url));
        }

        public RequestBuilder url(final URL url) {
            return url(URI.create(url.toString()));
        }

        public RequestBuilder header(final String name, final String value) {
            builder.header(name, value);
            return this;
        }

        public RequestBuilder entity(final Entity entity) {
            this.entity = entity;
            return this;
        }

        public Request build() {
            builder.method(method, entity == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(entity.content()));
            return new Request(builder);
        }
    }

    public record Request(HttpRequest.Builder builder) {
        public Response send(final HttpClient client) throws IOException {
            return client.send(builder);
        }
    }

    public record Response(String bodyAsString) {
    }

    public record Entity(String content) {
    }

    public static final class EntityBuilder {
        private String content;

        public EntityBuilder content(final String content) {
            this.content = content;
            return this;
        }

        public Entity build() {
            return new Entity(content);
        }
    }
}
