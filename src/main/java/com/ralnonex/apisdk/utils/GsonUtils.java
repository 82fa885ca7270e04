/*
 * Holds one Gson built once at class load and reused by every caller. Its only customisation is
 * the JSONObject adapter. The fromJson overloads take either a plain class or a Type from getType,
 * which is how a generic envelope such as TVResponseData of some payload is parsed.
 */
package com.ralnonex.apisdk.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * One shared Gson. A {@link JSONObject} value, such as an error's detail, is read from and written
 * as its JSON text; plain Gson would leave it empty.
 */
public class GsonUtils {

    private static final Gson sGson = new GsonBuilder()
            .registerTypeAdapter(JSONObject.class, new TypeAdapter<JSONObject>() {
                @Override
                public void write(JsonWriter out, JSONObject value) throws IOException {
                    // jsonValue writes the text unescaped, so the object appears as nested JSON
                    // rather than as a quoted string.
                    out.jsonValue(value.toString());
                }

                @Override
                public JSONObject read(JsonReader in) throws IOException {
                    try {
                        // The reader's current value is parsed into a Gson tree and re-parsed from
                        // its text. A JSON array or primitive here makes JSONObject throw, which
                        // is reported as a JsonParseException.
                        return new JSONObject(JsonParser.parseReader(in).toString());
                    } catch (JSONException e) {
                        throw new JsonParseException(e);
                    }
                }
            }.nullSafe())
            .create();

    public static Gson getInstance() {
        return sGson;
    }

    public static String toJson(Object o) {
        return sGson.toJson(o);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return sGson.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return sGson.fromJson(json, type);
    }

    /**
     * The type raw&lt;typeArgument&gt;, e.g. TVResponseData&lt;TVTransaction&gt;.
     */
    public static Type getType(Class<?> raw, Type typeArgument) {
        // For example, getType(TVResponseData.class, TVTransaction.class) gives a Type that Gson
        // can fill in, which a plain Class cannot express.
        return TypeToken.getParameterized(raw, typeArgument).getType();
    }
}
