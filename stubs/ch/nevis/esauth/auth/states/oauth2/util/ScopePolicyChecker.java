// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.util;

import ch.nevis.esauth.auth.states.oauth2.ScopeMetadata;
import ch.nevis.esauth.auth.states.oauth2.datasource.DataSourceException;
import ch.nevis.esauth.auth.states.oauth2.datasource.MetaDataSource;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;

public class ScopePolicyChecker {

    private final MetaDataSource metaDataSource;

    public ScopePolicyChecker(final MetaDataSource metaDataSource) {
        this.metaDataSource = metaDataSource;
    }

    /**
     * True when a requested scope's metadata asks for reauthentication.
     */
    public boolean isReauthenticationRequired(final AuthorizationRequest request) throws DataSourceException {
        if (request.getScope() == null) {
            return false;
        }
        for (String scope : request.getScope().toStringList()) {
            final ScopeMetadata metadata = metaDataSource.getScopes().get(scope);
            if (metadata != null && metadata.isReauthenticationRequired()) {
                return true;
            }
        }
        return false;
    }
}
