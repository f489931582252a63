// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.engine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuthUtil {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(session|notes|inargs):([^}]+)}");

    private AuthUtil() {
    }

    /**
     * Replaces ${session:name}, ${notes:name} and ${inargs:name}; a variable without a value stays
     * as written.
     */
    public static String substituteVariables(final AuthRequest request, final AuthResponse response, final String expression) {
        if (expression == null) {
            return null;
        }
        final Matcher matcher = VARIABLE.matcher(expression);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            final String name = matcher.group(2);
            final String value = switch (matcher.group(1)) {
                case "session" -> request.getSessionAttribute(name);
                case "notes" -> response.getNote(name);
                default -> request.getInArg(name);
            };
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(result).toString();
    }
}
