// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the logger of the OAuth 2.0 states.
 */
public interface TraceDef {
    Logger LOG = LoggerFactory.getLogger("ch.nevis.esauth.auth.states.oauth2");
}
