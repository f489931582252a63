// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs how long each step took.
 */
public final class OAuthPerformanceUtil {

    private static final Logger LOG = LoggerFactory.getLogger(OAuthPerformanceUtil.class);

    private OAuthPerformanceUtil() {
    }

    public static void appendToReport(final String step, final long millis) {
        LOG.debug("{}: {} ms", step, millis);
    }
}
