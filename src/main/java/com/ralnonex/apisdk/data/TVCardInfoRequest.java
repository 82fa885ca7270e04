package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for reading an ID card from uploaded images, by their ids.
 */
public class TVCardInfoRequest {

    @SerializedName(value = "card_type")
    private String cardType;

    @SerializedName(value = "image1_id")
    private String image1Id;

    @SerializedName(value = "image2_id")
    private String image2Id;

    public void setCardType(final String cardType) {
        this.cardType = cardType;
    }

    public void setImage1Id(final String image1Id) {
        this.image1Id = image1Id;
    }

    public void setImage2Id(final String image2Id) {
        this.image2Id = image2Id;
    }
}
