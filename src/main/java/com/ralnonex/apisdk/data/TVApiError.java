/*
 * Carries one API error as a code and a message, with an optional JSON detail. Gson fills it from
 * the "code", "message" and "detail" keys, or it is built locally by the timeout, network and
 * internal factories.
 */
package com.ralnonex.apisdk.data;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class TVApiError {

    public static final String ERROR_CODE_INTERNAL = "internal_error";

    private static final String ERROR_CODE_NETWORK = "network_error";

    private static final String ERROR_CODE_TIMEOUT = "timeout_error";

    @SerializedName("code")
    private String code;

    @SerializedName("message")
    private String message;

    @SerializedName("detail")
    private JSONObject detail;

    public TVApiError() {}

    public TVApiError(final String code, final String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        // Underscores become spaces on read, so a message "card_not_found" is returned as "card
        // not found".
        return message.replace("_"," ");
    }

    public static TVApiError timeoutError() {
        return new TVApiError(ERROR_CODE_TIMEOUT, "Time out");
    }

    public static TVApiError networkError() {
        return new TVApiError(ERROR_CODE_NETWORK, "Network error");
    }

    public static TVApiError internalError() {
        return new TVApiError(ERROR_CODE_INTERNAL, "Internal error");
    }

    /**
     * The detail object is handed out as its JSON text, or as null when it is absent.
     */
    public String getDetail() { return detail == null ? null : detail.toString(); }
}
