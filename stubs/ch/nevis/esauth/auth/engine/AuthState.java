// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.engine;

import ch.nevis.esauth.BadConfigurationException;

import java.util.Properties;

/**
 * A state of an authentication flow. The host names it, calls init once, then process per request;
 * finish or handleError run on the states registered as finishers.
 */
public abstract class AuthState {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void init(final Properties properties) throws BadConfigurationException {
    }

    public void process(final AuthRequest request, final AuthResponse response) throws AuthStateException {
    }

    public void finish(final AuthRequest request, final AuthResponse response) throws AuthStateException {
    }

    public void handleError(final AuthRequest request, final AuthResponse response) {
    }

    /**
     * Sets the first of the results as the one that picks the next state.
     */
    public void setTransition(final AuthRequest request, final AuthResponse response, final String... results) {
        response.setResult(results[0]);
    }

    protected String getMandatoryAttribute(final Properties properties, final String name) throws BadConfigurationException {
        final String value = properties.getProperty(name);
        if (value == null || value.isBlank()) {
            throw new BadConfigurationException("Mandatory param '" + name + "' not configured");
        }
        return value;
    }
}
