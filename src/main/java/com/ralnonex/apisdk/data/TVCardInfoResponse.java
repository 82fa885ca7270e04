package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Polling status plus the fields read from the card, by name.
 */
public class TVCardInfoResponse extends TVPollingStatusResponse {

    @SerializedName("card_information")
    private Map<String, String> cardInformation;

    public Map<String, String> getCardInformation() {
        return cardInformation;
    }
}
