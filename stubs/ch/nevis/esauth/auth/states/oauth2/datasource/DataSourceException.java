// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.datasource;

public class DataSourceException extends Exception {
    public DataSourceException(String message) {
        super(message);
    }
    public DataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
