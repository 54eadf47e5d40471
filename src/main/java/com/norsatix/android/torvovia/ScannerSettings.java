/*
 * Reads storage-account fields from the adapter details JSON that AdapterSettings holds. It also
 * keeps a static map of token aliases shared by all instances, so a token replaced through
 * setTokenAlias is resolved on every instance that still holds the old token.
 */
package com.norsatix.android.torvovia;

import java.util.HashMap;

import org.json.JSONObject;

public class ScannerSettings extends AdapterSettings {
    /**
     * Keys are old access tokens and values are their replacements. The map is static, so it
     * outlives any one instance.
     */
    public static HashMap<String, String> tokenAliases = new HashMap<String, String>();

    public ScannerSettings(JSONObject adapterDetails) {
        super(adapterDetails);
    }

    public String getAccessToken() {
        return optString(adapterDetails, "access_token");
    }

    public String getAccountName() {
        return optString(adapterDetails, "account_name");
    }

    public String getContainerName() {
        return optString(adapterDetails, "container_name");
    }

    public String getExternalAccountId() {
        return optString(adapterDetails, "external_account_id");
    }

    public String getFolderId() {
        return optString(adapterDetails, "folder_id");
    }

    public String resolveAccessToken() {
        String accessToken = getAccessToken();
        // Only one lookup is made. If A maps to B and B maps to C, A resolves to B, not C.
        String result = tokenAliases.get(accessToken);
        return (result != null) ? result : accessToken;
    }

    /**
     * An API root to use instead of the storage service's own, e.g. "http://127.0.0.1:9001/".
     */
    public String getEndpoint() {
        return optString(adapterDetails, "endpoint");
    }

    public String getRefreshTokenApi() {
        return optString(adapterDetails, "refresh_token_api");
    }

    public String getSharedLinkAccess() {
        return optString(adapterDetails, "shared_link_access");
    }

    public boolean isPublicShare() {
        // Matching ignores case, so "public" and "PUBLIC" also count.
        return "Public".equalsIgnoreCase(getSharedLinkAccess());
    }

    /** Aliases a token with the token that it should be replaced with everywhere. */
    public void setTokenAlias(String newToken) {
        String oldToken = getAccessToken();
        // Skipping a token equal to the current one keeps the map from mapping a token to itself.
        if (oldToken.equals(newToken)) {
            return;
        }
        tokenAliases.put(oldToken, newToken);
    }
}
