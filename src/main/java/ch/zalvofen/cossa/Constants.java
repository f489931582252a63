/*
 * Shared string constants: session attribute keys exchanged between authentication steps, the ok
 * result, standard OAuth 2.0 error codes plus two profile-selection errors, and human-readable
 * error descriptions.
 */
package ch.zalvofen.cossa;

public class Constants {

    /**
     * Keys with the cossa.tokenexchange. prefix; CallPolicyVerificationAPI reads SUBJECT, ACR,
     * APPLICATION and EXPECTED_PROFILE_ID and writes ERROR, ERROR_DESCRIPTION, AVAILABLE_PROFILES
     * and SELECTED_PROFILE_ID.
     */
    public static final String SESSION_ATTRIBUTE_ID_TOKEN = "cossa.tokenexchange.idTokenString";
    public static final String SESSION_ATTRIBUTE_SUBJECT = "cossa.tokenexchange.sub";
    public static final String SESSION_ATTRIBUTE_ACR = "cossa.tokenexchange.acr";
    public static final String SESSION_ATTRIBUTE_AUDIENCE = "cossa.tokenexchange.audience";
    public static final String SESSION_ATTRIBUTE_ERROR = "cossa.tokenexchange.error";
    public static final String SESSION_ATTRIBUTE_ERROR_DESCRIPTION = "cossa.tokenexchange.error_description";
    public static final String SESSION_ATTRIBUTE_AVAILABLE_PROFILES = "cossa.tokenexchange.available_profiles";
    public static final String SESSION_ATTRIBUTE_ISSUER = "cossa.tokenexchange.issuer";
    public static final String SESSION_ATTRIBUTE_CLIENT_ID = "cossa.tokenexchange.clientID";
    public static final String SESSION_ATTRIBUTE_EXPECTED_PROFILE_ID = "cossa.tokenexchange.expectedProfileId";
    public static final String SESSION_ATTRIBUTE_SELECTED_PROFILE_ID = "cossa.tokenexchange.selectedProfileId";
    public static final String SESSION_ATTRIBUTE_APPLICATION = "cossa.tokenexchange.application";
    public static final String SESSION_ATTRIBUTE_CREATE_REFRESH_TOKEN = "cossa.tokenexchange.createRefreshToken";
    public static final String SESSION_ATTRIBUTE_TOKEN_EXCHANGE_AUDIENCE = "cossa.tokenexchange.tokenExchangeAudience";
    /**
     * These two keys carry the oauth2. prefix rather than cossa.tokenexchange.; KLP_PROFILE may be
     * absent from the session, and CallPolicyVerificationAPI then sends null in its place.
     */
    public static final String SESSION_ATTRIBUTE_KLP_PROFILE = "oauth2.client.metadata.klp_profile";
    public static final String SESSION_ATTRIBUTE_REQUESTED_SCOPE = "oauth2.authorization_request.scope";

    /**
     * Result set by CallPolicyVerificationAPI when exactly one valid profile is found.
     */
    public static final String RESPONSE_RESULT_OK = "ok";

    public static final String RESPONSE_REFRESH_TOKEN = "refresh_token";
    /**
     * Lower-case underscore codes matching the standard OAuth 2.0 error values.
     */
    public static final String ERROR_INVALID_REQUEST = "invalid_request";
    public static final String ERROR_INVALID_GRANT = "invalid_grant";
    public static final String ERROR_UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type";
    public static final String ERROR_INVALID_CLIENT = "invalid_client";
    public static final String ERROR_INVALID_SCOPE = "invalid_scope";
    /**
     * Also the results that CallPolicyVerificationAPI sets for these cases.
     */
    public static final String ERROR_NO_VALID_PROFILE = "no_valid_profile";
    /**
     * Set as the result and the session error when more than one profile is valid; the raw profile
     * list is then stored under SESSION_ATTRIBUTE_AVAILABLE_PROFILES.
     */
    public static final String ERROR_MULTIPLE_PROFILES = "multiple_profiles";
    public static final String ERROR_OBJECT_PROFILES_PARAM = "profiles";

    public static final String ERROR_DESCRIPTION_GRANT_TYPE_NOT_SUPPORTED = "Grant type is not supported";
    public static final String ERROR_DESCRIPTION_SUBJECT_TOKEN_TYPE_MISSING = "Subject token type is missing";
    public static final String ERROR_DESCRIPTION_SUBJECT_TOKEN_TYPE_NOT_SUPPORTED = "Subject token type is not supported";
    public static final String ERROR_DESCRIPTION_CLIENT_ID_MISSING = "Client ID is missing";
    public static final String ERROR_DESCRIPTION_CLIENT_SECRET_MISSING = "Client secret is missing";
    public static final String ERROR_DESCRIPTION_SCOPE_MISSING = "Scope is missing";
    public static final String ERROR_DESCRIPTION_GRANT_TYPE_MISSING = "Grant type is missing";
    public static final String ERROR_DESCRIPTION_SUBJECT_TOKEN_MISSING = "Subject token is missing";
    public static final String ERROR_DESCRIPTION_TOKEN_EXCHANGE_NOT_ALLOWED_FOR_CLIENT = "Token exchange is not allowed for client";
    /**
     * Format template with one %s slot for the scope; String.format with "admin" gives
     * "Unsupported scope admin".
     */
    public static final String ERROR_DESCRIPTION_UNSUPPORTED_SCOPE = "Unsupported scope %s";
    public static final String ERROR_DESCRIPTION_ID_TOKEN_INVALID = "IdToken invalid";
    /**
     * CallPolicyVerificationAPI stores this description, and the one below, under
     * SESSION_ATTRIBUTE_ERROR_DESCRIPTION together with the matching error code.
     */
    public static final String ERROR_DESCRIPTION_MULTIPLE_PROFILES = "More than one profiles available.";
    public static final String ERROR_DESCRIPTION_NO_VALID_PROFILE = "No valid profile available";

}
