/*
 * Collects a card type, two single images and two lists of QR images through setters. Gson writes
 * them under the card_type, image1, image2, qr1_images and qr2_images keys.
 */
package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TVSyncCardInfoRequest {

    @SerializedName(value = "card_type")
    private String cardType;

    @SerializedName(value = "image1")
    private TVSyncImage image1;

    @SerializedName(value = "image2")
    private TVSyncImage image2;

    /**
     * Each setter stores the list reference it is given, so later changes to that list show in
     * this request.
     */
    @SerializedName(value = "qr1_images")
    private List<TVSyncImage> qr1Images;

    @SerializedName(value = "qr2_images")
    private List<TVSyncImage> qr2Images;

    public void setCardType(final String cardType) {
        this.cardType = cardType;
    }

    public void setImage1(final TVSyncImage image1) {
        this.image1 = image1;
    }

    public void setImage2(final TVSyncImage image2) {
        this.image2 = image2;
    }

    public void setQr1Images(final List<TVSyncImage> qr1Images) {
        this.qr1Images = qr1Images;
    }

    public void setQr2Images(final List<TVSyncImage> qr2Images) {
        this.qr2Images = qr2Images;
    }

}
