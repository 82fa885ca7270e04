/*
 * Replaces each response body with its decrypted bytes before any later reader sees it, so JSON
 * parsing and image downloads both get plain data. The secret is fixed when the interceptor is
 * built. A body too short to hold an IV, or one that fails to decrypt, turns into an IOException
 * from the call.
 */
package com.ralnonex.apisdk.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Decrypts every response body, keeping its Content-Type. A body is 16 IV bytes followed by
 * AES/CBC/PKCS5Padding ciphertext, keyed with the SHA-256 of the secret key.
 */
public class DecryptiontInterceptor implements Interceptor {

    private static final int IV_LENGTH = 16;

    private final String mSecretKey;

    public DecryptiontInterceptor(String secretKey) {
        mSecretKey = secretKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        // bytes() reads the whole body into memory and closes it, so the plain bytes must be
        // wrapped in a new body; error responses are decrypted the same way as successful ones.
        byte[] plain = decrypt(body.bytes());
        return response.newBuilder().body(ResponseBody.create(body.contentType(), plain)).build();
    }

    private byte[] decrypt(byte[] data) throws IOException {
        // A body of exactly 16 bytes passes this check but leaves no ciphertext, so doFinal fails
        // and that case also ends as an IOException below.
        if (data.length < IV_LENGTH) {
            throw new IOException("Response body is not encrypted");
        }
        try {
            // The 32-byte SHA-256 digest makes this an AES-256 key. It is derived again on every
            // response.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(mSecretKey.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            // Interceptors may only throw IOException as a checked exception, so a wrong key or
            // corrupt body becomes an I/O failure of the call.
            throw new IOException("Response body does not decrypt", e);
        }
    }
}
