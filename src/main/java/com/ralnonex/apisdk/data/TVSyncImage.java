/*
 * Describes one image either by an existing id or by base64 data with a label and string metadata.
 * Images are turned into org.json objects by going through Gson text.
 */
package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;
import com.ralnonex.apisdk.utils.GsonUtils;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVSyncImage {

    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "base64")
    private String base64;

    @SerializedName(value = "label")
    private String label;

    @SerializedName(value = "metadata")
    private Map<String, String> metadata;

    /**
     * The constructor is private so images come only from the two factories, and each factory sets
     * only its own fields.
     */
    private TVSyncImage() {}

    public static TVSyncImage createById(final String id) {
        final TVSyncImage image = new TVSyncImage();
        image.id = id;
        return image;
    }

    public static TVSyncImage createByBase64(final String base64, final String label,
            final Map<String, String> metadata) {
        final TVSyncImage image = new TVSyncImage();
        image.base64 = base64;
        image.label = label;
        image.metadata = metadata;
        return image;
    }

    /**
     * Converts each image in the collection's iteration order through toJSONObject.
     */
    public static JSONArray map(final Collection<TVSyncImage> images) {
        final JSONArray jsonArray = new JSONArray();
        for (final TVSyncImage image: images) {
            jsonArray.put(image.toJSONObject());
        }
        return jsonArray;
    }

    public JSONObject toJSONObject() {
        // Serializes this image with GsonUtils and parses the text back into a JSONObject. If
        // parsing fails, it prints the stack trace and returns null.
        try {
            return new JSONObject(GsonUtils.toJson(this));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
