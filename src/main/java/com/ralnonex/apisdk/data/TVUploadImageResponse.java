package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

/**
 * The id under which an uploaded image can be used in later requests.
 */
public class TVUploadImageResponse {

    @SerializedName("image_id")
    private String imageId;

    public String getImageId() {
        return imageId;
    }
}
