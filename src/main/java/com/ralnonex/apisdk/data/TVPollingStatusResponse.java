package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

/**
 * Status of a polled job, read from the "status" key.
 */
public class TVPollingStatusResponse {

    public enum Status {
        @SerializedName("processing")
        PROCESSING,
        @SerializedName("success")
        SUCCESS,
        @SerializedName("failure")
        FAILURE
    }

    @SerializedName("status")
    private Status status;

    public Status getStatus() {
        return status;
    }
}
