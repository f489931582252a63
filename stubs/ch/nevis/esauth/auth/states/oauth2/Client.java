// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2;

import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.client.ClientType;

import java.net.URI;

/**
 * A registered client and the rules its metadata sets.
 */
public class Client {

    private final ClientInformation information;

    public Client(final ClientInformation information) {
        this.information = information;
    }

    public ClientInformation information() {
        return information;
    }

    /**
     * Confidential when it has a secret.
     */
    public ClientType type() {
        return information.getSecret() == null ? ClientType.PUBLIC : ClientType.CONFIDENTIAL;
    }

    public boolean isValidRedirectURI(final String redirectUri) {
        return redirectUri != null && information.getMetadata().getRedirectionURIs() != null
                && information.getMetadata().getRedirectionURIs().contains(URI.create(redirectUri));
    }

    public boolean isRequiredPushedAuthorizationRequests() {
        return information.getMetadata().requiresPushedAuthorizationRequests();
    }

    /**
     * Set by the custom field "reauthenticationRequired".
     */
    public boolean isReauthenticationRequired() {
        return "true".equals(String.valueOf(information.getMetadata().getCustomField("reauthenticationRequired")));
    }
}
