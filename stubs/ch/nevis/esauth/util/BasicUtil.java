// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.util;

import java.util.Properties;

public final class BasicUtil {

    private BasicUtil() {
    }

    /**
     * The properties that start with the prefix, with the prefix cut off.
     */
    public static Properties getSubProperties(final Properties properties, final String prefix) {
        final Properties result = new Properties();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                result.setProperty(name.substring(prefix.length()), properties.getProperty(name));
            }
        }
        return result;
    }

    public static Long getLongProperty(final Properties properties, final String name, final Long defaultValue) {
        final String value = properties.getProperty(name);
        return value == null ? defaultValue : Long.valueOf(value.trim());
    }
}
