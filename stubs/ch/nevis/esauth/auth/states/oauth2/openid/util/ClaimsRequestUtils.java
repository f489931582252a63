// Stand-in for the nevisAuth host API, which no registry serves: written from its callers in this project.
package ch.nevis.esauth.auth.states.oauth2.openid.util;

import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSetRequest;

import java.util.List;

import net.minidev.json.JSONObject;

public final class ClaimsRequestUtils {

    private ClaimsRequestUtils() {
    }

    /**
     * Records in the access token claims, as "userinfo_claims", the claims requested for the
     * userinfo endpoint.
     */
    public static void addUserinfoRequestedClaims(final JSONObject accessTokenClaims, final OIDCClaimsRequest claimsRequest) {
        final ClaimsSetRequest userInfo = claimsRequest == null ? null : claimsRequest.getUserInfoClaimsRequest();
        if (userInfo != null) {
            final List<String> names = userInfo.getEntries().stream().map(ClaimsSetRequest.Entry::getClaimName).toList();
            accessTokenClaims.put("userinfo_claims", names);
        }
    }
}
