package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

/**
 * What the app's IAuthorizationProvider hands back for one request: the key id, the signature and
 * the timestamp it signed.
 */
public class TVAuthorization {

    @SerializedName("api_key_id")
    private String apiKeyId;

    @SerializedName("signature")
    private String signature;

    @SerializedName("timestamp")
    private String timestamp;

    public TVAuthorization(final String apiKeyId, final String signature, final String timestamp) {
        this.apiKeyId = apiKeyId;
        this.signature = signature;
        this.timestamp = timestamp;
    }

    public String getApiKeyId() {
        return apiKeyId;
    }

    public String getSignature() {
        return signature;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
