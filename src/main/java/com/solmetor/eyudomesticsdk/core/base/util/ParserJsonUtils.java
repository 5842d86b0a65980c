package com.solmetor.eyudomesticsdk.core.base.util;

import org.json.JSONObject;

public class ParserJsonUtils {

    /**
     * True when the key is present and its value is not JSON null.
     */
    public static boolean hasAndNotNull(JSONObject object, String key) {
        return object.has(key) && !object.isNull(key);
    }
}
