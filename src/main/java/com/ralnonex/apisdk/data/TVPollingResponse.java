/*
 * Holds the request id that Gson reads from the "request_id" key of a response.
 */
package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

public class TVPollingResponse {

    @SerializedName("request_id")
    private String requestId;

    public String getRequestId() {
        return requestId;
    }
}
