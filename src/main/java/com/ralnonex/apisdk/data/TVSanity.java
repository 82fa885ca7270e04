package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

/**
 * Result of a sanity check, shared by the portrait and the ID card checks.
 */
public class TVSanity {

    @SerializedName("is_good")
    private boolean isGood;

    @SerializedName("score")
    private float score;

    public boolean getIsGood() {
        return isGood;
    }

    public float getScore() {
        return score;
    }
}
