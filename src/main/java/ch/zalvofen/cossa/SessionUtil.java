/*
 * Holds a static helper for reading required session attributes. The private constructor prevents
 * instantiation.
 */
package ch.zalvofen.cossa;

import ch.nevis.esauth.auth.engine.AuthStateException;
import ch.nevis.session.NevisSession;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

///<editor-fold desc="docs">
/**
 * Utility class for Nevis sessions and session properties
 * =======================================================
 */
///</editor-fold>
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SessionUtil {

    public static String safeExtract(final NevisSession session,
                                     final String attributeName) throws AuthStateException {
        final String value = session.getAttribute(attributeName);
        // Null, empty and whitespace-only values are all rejected. For example, an attribute
        // holding " " throws "<name> missing", so callers never receive a blank value.
        if (StringUtils.isBlank(value)) {
            throw new AuthStateException(attributeName + " missing");
        }
        return value;
    }
}
