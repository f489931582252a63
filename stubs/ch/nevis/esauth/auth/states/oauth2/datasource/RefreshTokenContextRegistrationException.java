// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.datasource;

public class RefreshTokenContextRegistrationException extends DataSourceException {
    public RefreshTokenContextRegistrationException(String message) {
        super(message);
    }
}
