// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.util.json;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Flattens a JSON object into "prefix.key" strings: nested objects go one level deeper, arrays
     * become their items joined by spaces.
     */
    public static void describe(final String prefix, final Map<String, ?> json, final Map<String, String> description) {
        for (Map.Entry<String, ?> entry : json.entrySet()) {
            final String key = prefix + "." + entry.getKey();
            final Object value = entry.getValue();
            if (value instanceof Map<?, ?> map) {
                describe(key, (Map<String, ?>) map, description);
            } else if (value instanceof Collection<?> items) {
                description.put(key, items.stream().map(String::valueOf).collect(Collectors.joining(" ")));
            } else if (value != null) {
                description.put(key, value.toString());
            }
        }
    }
}
