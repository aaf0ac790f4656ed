/*
 * Answers blank and empty checks on strings and turns JSON object text into plain Java maps.
 * jsonToMap parses once, then toMap and toValue recurse into each other: toMap walks an object's
 * keys and hands each value to toValue. toValue sends nested objects back to toMap and walks
 * arrays element by element, so the result holds only maps, lists and leaf values.
 */
package com.valderia.core.utils.text;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Text checks and JSON conversion.
 */
public final class StringUtil {

    /**
     * True for null, "" and text of white space only.
     */
    public static boolean isBlank(String str) {
        // trim drops leading and trailing characters up to U+0020, so " \t " is blank while " a "
        // is not.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isEmpty(String str) {
        // Unlike isBlank, text of spaces such as "  " counts as non-empty here.
        return str == null || str.length() == 0;
    }

    /**
     * Nested objects and arrays become maps and lists; JSON null becomes null.
     */
    public static Map<String, Object> jsonToMap(String json) {
        // Text that is not a JSON object, such as "[1]" or "oops", gives an empty mutable map
        // rather than an exception, so a caller sees the same result as for "{}".
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            return new HashMap<>();
        }
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL is a sentinel object, so the identity check turns {"a":null} into an
        // entry a → null; numbers, strings and booleans pass through as the types the parser
        // chose.
        return value == JSONObject.NULL ? null : value;
    }
}
