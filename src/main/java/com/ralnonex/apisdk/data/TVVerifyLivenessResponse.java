/*
 * Adds a liveness verdict and score to the polling status response, along with per-image results
 * read from the "images" key.
 */
package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TVVerifyLivenessResponse extends TVPollingStatusResponse {

    @SerializedName("is_live")
    private boolean isLive;

    @SerializedName("score")
    private float score;

    @SerializedName("images")
    private List<Image> images;

    public float getScore() {
        return score;
    }

    public boolean getIsLive() {
        return isLive;
    }

    /**
     * Each entry gives one image's id, live flag and score, read from the same key names as the
     * top-level fields.
     */
    public class Image {
        @SerializedName("id")
        private String id;

        @SerializedName("is_live")
        private boolean isLive;

        @SerializedName("score")
        private float score;

        public String getId() {
            return id;
        }

        public boolean isLive() {
            return isLive;
        }

        public float getScore() {
            return score;
        }
    }
}
