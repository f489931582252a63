// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2;

import ch.nevis.esauth.BadConfigurationException;
import ch.nevis.esauth.auth.engine.PropagationScope;
import ch.nevis.esauth.auth.states.oauth2.datasource.MetaDataSource;
import ch.nevis.esauth.util.BasicUtil;

import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import lombok.Getter;

/**
 * The OAuth 2.0 configuration of a state, from its properties: issuer, signing key (an RSA JWK
 * file, "signingKeyFile"), token lifetimes in seconds, the OpenID Connect, claims-parameter and
 * prompt switches, the propagation scope, the custom claims ("customAccessTokenClaim.NAME" and
 * "customIdTokenClaim.NAME", each a variable expression) and the metadata file ("metadataFile").
 */
@Getter
public class Configuration {

    /**
     * Where a failed login leaves the error code to send back.
     */
    public static final String ERROR_CODE_SOURCE = "${notes:oauth2.error_code}";

    private final String issuerId;
    private final String keyID;
    private final JWSSigner tokenSigner;
    private final JWSVerifier tokenSignatureVerifier;
    private final JWEDecrypter tokenDecrypter = null;
    private final Duration accessTokenLifetime;
    private final Duration refreshTokenLifetime;
    private final Duration authCodeLifetime;
    private final boolean openIdConnectSupported;
    private final boolean claimsParameterSupported;
    private final boolean promptParameterSupported;
    private final PropagationScope propagationScope;
    private final Map<String, String> customAccessTokenClaims = new HashMap<>();
    private final Map<String, String> customIdTokenClaims = new HashMap<>();
    private final MetaDataSource metaDataSource;

    public Configuration(final Properties cfg) throws BadConfigurationException {
        try {
            final RSAKey key = RSAKey.parse(Files.readString(Path.of(required(cfg, "signingKeyFile"))));
            this.keyID = key.getKeyID();
            this.tokenSigner = new RSASSASigner(key);
            this.tokenSignatureVerifier = new RSASSAVerifier(key.toRSAPublicKey());
            this.metaDataSource = new MetaDataSource(Path.of(required(cfg, "metadataFile")));
        } catch (BadConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new BadConfigurationException("Invalid OAuth 2.0 configuration: " + e.getMessage(), e);
        }
        this.issuerId = cfg.getProperty("issuer", "http://localhost");
        this.accessTokenLifetime = Duration.ofSeconds(BasicUtil.getLongProperty(cfg, "accessTokenLifetime", 3600L));
        this.refreshTokenLifetime = Duration.ofSeconds(BasicUtil.getLongProperty(cfg, "refreshTokenLifetime", 86400L));
        this.authCodeLifetime = Duration.ofSeconds(BasicUtil.getLongProperty(cfg, "authCodeLifetime", 60L));
        this.openIdConnectSupported = Boolean.parseBoolean(cfg.getProperty("openIdConnectSupported", "true"));
        this.claimsParameterSupported = Boolean.parseBoolean(cfg.getProperty("claimsParameterSupported", "false"));
        this.promptParameterSupported = Boolean.parseBoolean(cfg.getProperty("promptParameterSupported", "true"));
        this.propagationScope = PropagationScope.retrieve(cfg, PropagationScope.NOTES);
        BasicUtil.getSubProperties(cfg, "customAccessTokenClaim.").forEach((name, value) -> customAccessTokenClaims.put((String) name, (String) value));
        BasicUtil.getSubProperties(cfg, "customIdTokenClaim.").forEach((name, value) -> customIdTokenClaims.put((String) name, (String) value));
    }

    private static String required(final Properties cfg, final String name) throws BadConfigurationException {
        final String value = cfg.getProperty(name);
        if (value == null) {
            throw new BadConfigurationException("Mandatory param '" + name + "' not configured");
        }
        return value;
    }
}
