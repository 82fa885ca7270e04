/*
 * Holds a transaction id and a channel id, read by Gson from the "id" and "channel_id" keys.
 */
package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

public class TVTransaction {

    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "channel_id")
    private String channelId;

    public String getId() {
        return id;
    }

    public String getChannelId() {
        return channelId;
    }
}
