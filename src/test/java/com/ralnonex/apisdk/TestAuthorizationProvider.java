/*
 * Signs each request locally with the secret it was given and hands the result straight to the
 * callback on the calling thread. The same secret is returned for response decryption, so tests
 * pick a wrong key id or secret just by building this with other values.
 */
package com.ralnonex.apisdk;

import android.util.Base64;

import com.ralnonex.apisdk.data.TVAuthorization;
import com.ralnonex.apisdk.data.TVCallback;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests as an app does: Base64 of HmacSHA256 over method + path + timestamp.
 */
class TestAuthorizationProvider implements IAuthorizationProvider {
    private final String mKeyId;
    private final String mSecret;

    TestAuthorizationProvider(String keyId, String secret) {
        mKeyId = keyId;
        mSecret = secret;
    }

    @Override
    public String getSecretKey() {
        return mSecret;
    }

    @Override
    public void getAuthorization(String method, String path, TVCallback<TVAuthorization> callback) {
        try {
            // The same millisecond string goes into the signed message and into TVAuthorization,
            // so the server can rebuild the message from the timestamp it receives.
            String timestamp = String.valueOf(System.currentTimeMillis());
            Mac mac = Mac.getInstance(IDeviceInfo.HMAC_SHA_256);
            mac.init(new SecretKeySpec(mSecret.getBytes(StandardCharsets.UTF_8), IDeviceInfo.HMAC_SHA_256));
            // For a settings request the message is "GET" + "/v1/client_settings" + timestamp. The
            // server rebuilds it from the raw path, so any query string is not signed.
            byte[] signature = mac.doFinal((method + path + timestamp).getBytes(StandardCharsets.UTF_8));
            callback.onSuccess(new TVAuthorization(mKeyId, Base64.encodeToString(signature, Base64.NO_WRAP), timestamp));
        } catch (Exception e) {
            // A signing failure is thrown to the caller rather than reported through the callback.
            throw new IllegalStateException(e);
        }
    }
}
