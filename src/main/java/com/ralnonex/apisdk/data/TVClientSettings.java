package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Settings the service keeps for the calling API key.
 */
public class TVClientSettings {

    @SerializedName("settings")
    private Map<String, Object> settings;

    public Map<String, Object> getSettings() {
        return settings;
    }
}
