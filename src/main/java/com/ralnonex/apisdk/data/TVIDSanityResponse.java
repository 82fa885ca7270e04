/*
 * Adds the card sanity result, read from the "card_sanity" key, to the polling status response.
 */
package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

public class TVIDSanityResponse extends TVPollingStatusResponse {

    @SerializedName("card_sanity")
    private TVSanity sanity;

    public TVSanity getSanity() {
        return sanity;
    }
}
