package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the ID card image was found tampered with, and how surely.
 */
public class TVIdTamperingResponse {

    @SerializedName("is_tampered")
    private boolean isTampered;

    @SerializedName("score")
    private float score;

    public boolean getIsTampered() {
        return isTampered;
    }

    public float getScore() {
        return score;
    }
}
