package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Envelope of every JSON answer: "data" on success, "errors" otherwise.
 */
public class TVResponseData<T> {

    @SerializedName("data")
    private T data;

    @SerializedName("errors")
    private List<TVApiError> errors;

    public T getData() {
        return data;
    }

    public List<TVApiError> getErrors() {
        return errors;
    }
}
