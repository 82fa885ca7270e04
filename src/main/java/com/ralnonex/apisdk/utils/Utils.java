/*
 * Shared helpers: a JSON media type with a UTF-8 charset, parsed once, and a null-or-empty string
 * test.
 */
package com.ralnonex.apisdk.utils;

import okhttp3.MediaType;

public class Utils {

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * True for null and for "".
     */
    public static boolean isEmptyString(String value) {
        return value == null || value.isEmpty();
    }
}
