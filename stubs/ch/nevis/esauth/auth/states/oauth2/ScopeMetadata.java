// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2;

import ch.nevis.esauth.auth.engine.AuthRequest;
import ch.nevis.esauth.auth.engine.AuthResponse;
import ch.nevis.esauth.auth.engine.PropagationScope;
import ch.nevis.esauth.util.json.JsonUtil;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;

import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * The metadata of one scope: its fields, the claims it requests ("claims") and whether it asks for
 * reauthentication ("reauthenticationRequired").
 */
public class ScopeMetadata {

    private final JSONObject fields;

    public ScopeMetadata(final JSONObject fields) {
        this.fields = fields;
    }

    /**
     * Propagates every field as "prefix.field".
     */
    public void propagate(final AuthRequest req, final AuthResponse res, final PropagationScope scope, final String prefix) {
        final Map<String, String> description = new HashMap<>();
        JsonUtil.describe(prefix, fields, description);
        description.forEach((key, value) -> scope.propagate(key, value, req, res));
    }

    public boolean isReauthenticationRequired() {
        return "true".equals(String.valueOf(fields.get("reauthenticationRequired")));
    }

    public OIDCClaimsRequest getClaimsRequest() throws ParseException {
        final Object claims = fields.get("claims");
        return claims instanceof Map<?, ?> map ? OIDCClaimsRequest.parse(new JSONObject((Map<String, ?>) map)) : new OIDCClaimsRequest();
    }
}
