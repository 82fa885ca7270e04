/*
 * Adds the portrait sanity result, read from the "portrait_sanity" key, to the polling status
 * response.
 */
package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

public class TVSelfieSanityResponse extends TVPollingStatusResponse {

    @SerializedName("portrait_sanity")
    private TVSanity sanity;

    public TVSanity getSanity() { return sanity; }
}
