package com.ralnonex.apisdk;

import com.ralnonex.apisdk.data.TVAuthorization;
import com.ralnonex.apisdk.data.TVCallback;

/**
 * Implemented by the app that uses the library: it holds the API key and signs each request.
 */
public interface IAuthorizationProvider {

    /**
     * The secret that response bodies are decrypted with. Reading it may fail.
     */
    String getSecretKey() throws Exception;

    /**
     * Signs a request from its method and path, e.g. "POST" and "/v1/images", and hands the
     * result to the callback, or errors to keep the request from being sent.
     */
    void getAuthorization(String method, String path, TVCallback<TVAuthorization> callback);
}
