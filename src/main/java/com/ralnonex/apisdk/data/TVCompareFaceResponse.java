package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

/**
 * Polling status plus whether the two faces match, and how closely.
 */
public class TVCompareFaceResponse extends TVPollingStatusResponse {

    @SerializedName("is_matched")
    private boolean isMatched;

    @SerializedName("score")
    private float score;

    public boolean getIsMatched() {
        return isMatched;
    }

    public float getScore() {
        return score;
    }
}
