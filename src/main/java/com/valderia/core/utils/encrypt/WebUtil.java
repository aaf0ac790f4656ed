/*
 * Builds request signatures: a parameter map or JSON body is turned into a sorted "name=value&"
 * string, a final "key=secret" pair is appended, and the MD5 or SHA-256 hex digest of that string
 * becomes the sign. JSON input is first flattened by flattenJson, which walks nested objects and
 * arrays with two work stacks kept in JsonParseData and produces sorted paths such as "a.b" and
 * "c[0]". Most public entry points write the sign into their argument under "sign".
 * encryptSHA256ReturnSign and productSign return it instead, and the network-header variant also
 * writes a sign into the map returned by HeaderManager.
 */
package com.valderia.core.utils.encrypt;

import android.text.TextUtils;

import com.valderia.core.network.HeaderManager;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.text.StringUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebUtil {

    /**
     * Lowercase hex alphabet indexed by a nibble value from 0 to 15, used by toHexString.
     */
    private static char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Callback pair for reporting either a string result or an error with its message, status code
     * and body.
     */
    public interface ResultCallback {
        void onSucceed(String result);

        void onError(String msg, int status, String body);
    }

    /**
     * Signs a flat map in place: keys are sorted in natural String order and joined as "k=v&",
     * then key=secret is appended, and the uppercase MD5 becomes the value of paramName. For {b=2,
     * a=1}, key "key" and secret S, the signed text is "a=1&b=2&key=S". A null value is appended
     * as the text "null", and an existing paramName entry is part of the signed text.
     */
    private static void signMapMD5(Map<String, String> params, String key,
                                   String secret, String paramName) {
        // Any missing input leaves the map untouched, so no sign is added.
        if (params == null || StringUtil.isBlank(key)
                || StringUtil.isBlank(secret) || StringUtil.isBlank(paramName)) {
            return;
        }

        // Keys are copied into a list so sorting does not reorder or touch the caller's map.
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });

        Iterator<String> it = keys.iterator();
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            String s = it.next();
            sb.append(s);
            sb.append("=");
            sb.append(params.get(s));
            sb.append("&");
        }
        sb.append(key);
        sb.append("=");
        sb.append(secret);

        String sign = MD5Util.getMD5String(sb.toString()).toUpperCase();
        params.put(paramName, sign);
    }

    /**
     * Uses the same string layout as signMapMD5 but orders entries through a TreeMap copy and
     * keeps MD5Util's letter case. Only params and key are checked, so a null secret is signed as
     * "null".
     */
    private static void signTreeMapMD5(Map<String, String> params, String key,
                                       String secret, String paramName) {
        if (params == null || key == null) {
            return;
        }

        // A TreeMap with natural ordering throws NullPointerException on a null key, so params
        // must not contain one.
        SortedMap<String, String> sortedParams = new TreeMap<>(params);
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            stringBuilder.append(entry.getKey());
            stringBuilder.append("=");
            stringBuilder.append(entry.getValue());
            stringBuilder.append("&");
        }
        stringBuilder.append(key);
        stringBuilder.append("=");
        // Remembering where the secret starts lets the log line print everything before it.
        int secretStart = stringBuilder.length();
        stringBuilder.append(secret);
        // the secret is masked in the log
        LogUtil.d("MD5_JSON_before:" + stringBuilder.substring(0, secretStart) + "***");
        String sign = MD5Util.getMD5String(stringBuilder.toString());
        LogUtil.d("MD5_JSON_after:" + sign);
        params.put(paramName, sign);
    }

    //SHA256规范的签名方法
    public static String encryptSHA256ReturnSign(JSONObject jsonObject, String key, String secret) {
        // Computes a SHA-256 sign for a response object and returns it without storing it; a null
        // object or key returns "". Flattened values that are empty or whitespace-only are left
        // out of the signed string, unlike in signJsonSha256.
        if (jsonObject == null || key == null) {
            return "";
        }

        try {
            // The "data" field is expected to hold JSON text. It is parsed, its own "sign" is
            // removed, and it is written back as a nested object so flattening yields paths like
            // "data.x". This changes the caller's object. If "data" is missing or not parsable,
            // the exception is logged and the object is signed as it is.
            JSONObject jsonObject1 = new JSONObject(jsonObject.getString("data"));
            jsonObject1.remove("sign");
            jsonObject.put("data", jsonObject1);
        } catch (JSONException e) {
            LogUtil.d("checkPurchasedItemsReturn_JSON_exchange_error:" + e.getMessage());
        }

        SortedMap<String, String> sortedParams = flattenJson(jsonObject);
        StringBuilder stringBuilder = new StringBuilder();
        if (sortedParams != null) {
            for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
                if (StringUtil.isBlank(entry.getValue())) {
                    continue;
                }
                stringBuilder.append(entry.getKey());
                stringBuilder.append("=");
                stringBuilder.append(entry.getValue());
                stringBuilder.append("&");
            }
        }
        stringBuilder.append(key);
        stringBuilder.append("=");
        int secretStart = stringBuilder.length();
        stringBuilder.append(secret);
        // the secret is masked in the log
        LogUtil.d("checkPurchasedItemsReturn_JSON_before:" + stringBuilder.substring(0, secretStart) + "***");
        // sha256Hex yields uppercase hex, so lowercasing gives the 64-character lowercase form.
        String sign = sha256Hex(stringBuilder.toString()).toLowerCase();
        LogUtil.d("checkPurchasedItemsReturn_JSON_after:" + sign);
        return sign;
    }

    /**
     * Signs with the fixed pair name "key" and its built-in secret through signMapMD5, giving an
     * uppercase MD5.
     */
    public static void encrypt(Map<String, String> params) {
        encrypt(params, "key", "SIGN_KEY_PLACEHOLDER");
    }

    public static void encrypt(Map<String, String> params, String key, String secret) {
        signMapMD5(params, key, secret, "sign");
    }

    /**
     * Signs with the pair name "secret" through signTreeMapMD5, keeping MD5Util's letter case.
     */
    public static void encryptMD5(Map<String, String> params) {
        encryptMD5(params, "secret", "MD5_SECRET_PLACEHOLDER");
    }

    public static void encryptMD5(Map<String, String> params, String key, String secret) {
        signTreeMapMD5(params, key, secret, "sign");
    }

    /**
     * Signs the JSON body together with the network headers: the sign is put into the JSON
     * object and a second sign is put into the header map.
     */
    public static void encryptMD5WithNetworkHeader(JSONObject params) throws JSONException {
        // 构造需要签名的参数结构
        Map<String, String> signParams = new HashMap<>();
        // First sign: five header values plus the body text under "_body" are signed by
        // encryptMD5. session-token is always included here, so a missing token is signed as
        // "null".
        Map<String, String> headerParams = HeaderManager.getInstance().getHeadersMap();
        signParams.put("game-id", headerParams.get("game-id"));
        signParams.put("package-name", headerParams.get("package-name"));
        signParams.put("device-id", headerParams.get("device-id"));
        signParams.put("system", headerParams.get("system"));
        signParams.put("session-token", headerParams.get("session-token"));
        // The body text is taken before "sign" is added to params, so this first sign covers the
        // unsigned body.
        signParams.put("_body", params.toString());
        // 放入签名字段，并从新组装 toString()
        encryptMD5(signParams, "secret", "HEADER_SECRET_PLACEHOLDER");
        // putOpt skips a null value, so the JSON gets no sign field if none was produced.
        params.putOpt("sign", signParams.get("sign"));
        // 构造需要签名的参数结构
        Map<String, String> liveHeaders = HeaderManager.getInstance().getHeadersMap();
        // Second sign, for the header map. It is computed after the JSON sign was inserted, so
        // "_body" here is the body including its "sign" field, and the two steps must stay in this
        // order. session-token is added only when it is non-empty, unlike in the first sign.
        SortedMap<String, String> sortedParams = new TreeMap<>();
        sortedParams.put("game-id", liveHeaders.get("game-id"));
        sortedParams.put("package-name", liveHeaders.get("package-name"));
        sortedParams.put("device-id", liveHeaders.get("device-id"));
        sortedParams.put("system", liveHeaders.get("system"));
        sortedParams.put("_body", params.toString());
        if (!TextUtils.isEmpty(liveHeaders.get("session-token"))) {
            sortedParams.put("session-token", liveHeaders.get("session-token"));
        }
        Set<String> keys = sortedParams.keySet();
        StringBuilder stringBuilder = new StringBuilder();
        for (String s : keys) {
            stringBuilder.append(s);
            stringBuilder.append("=");
            stringBuilder.append(sortedParams.get(s));
            stringBuilder.append("&");
        }
        // Uses the same "secret" pair as the first sign; the MD5 is stored under "sign" in the
        // header map.
        stringBuilder.append("secret");
        stringBuilder.append("=");
        stringBuilder.append("HEADER_SECRET_PLACEHOLDER");
        liveHeaders.put("sign", MD5Util.getMD5String(stringBuilder.toString()));
    }

    /**
     * Flattens params, signs them with SHA-256 and writes the lowercase hex under "sign" in the
     * same object.
     */
    public static void encryptSHA256(JSONObject params) {
        signJsonSha256(params, "secret", "HEADER_SECRET_PLACEHOLDER");
    }

    //SHA256规范的签名方法
    private static String sha256Hex(String message) {
        // Hashes the UTF-8 bytes with SHA-256 and returns 64 uppercase hex characters; either
        // checked exception ends in a null return.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            byte[] buffer = message.getBytes("UTF-8");
            md.update(buffer);
            byte[] digest = md.digest();
            return bytesToHexUpper(digest);
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Produces lowercase hex, two characters per byte with the high nibble first; byte 0xAB gives
     * "ab". The mask is applied after int promotion, so negative bytes still index 0 to 15.
     */
    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(hexDigits[(b[i] & 0xf0) >>> 4]);
            sb.append(hexDigits[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    // Puts a key/value pair into the JSONObject; a null value is stored as an empty string
    public static JSONObject putJsonParam(JSONObject params, String key, String value) {
        // Null becomes "" so the key is always written; a null params object is returned as null
        // unchanged.
        return putJsonValue(params, key, value == null ? "" : value);
    }

    /**
     * A put error, such as one from a null key, is printed and swallowed, and the same object is
     * returned for chaining.
     */
    private static JSONObject putJsonValue(JSONObject params, String key, Object value) {
        if (params != null) {
            try {
                params.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    /**
     * Writes the result under the default field name "sign".
     */
    private static void signJsonSha256(JSONObject params, String key, String secret) {
        signJsonSha256(params, key, secret, "sign");
    }

    // JSON签名
    private static void signJsonSha256(JSONObject params, String key, String secret, String _signParamName) {
        // Unlike encryptSHA256ReturnSign, blank values are kept. A "sign" already in params is
        // flattened and signed too, so signing the same object twice gives a different result.
        if (params == null || key == null) {
            return;
        }
        SortedMap<String, String> sortedParams = flattenJson(params);
        StringBuilder stringBuilder = new StringBuilder();
        if (sortedParams != null) {
            for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
                stringBuilder.append(entry.getKey());
                stringBuilder.append("=");
                stringBuilder.append(entry.getValue());
                stringBuilder.append("&");
            }
        }
        stringBuilder.append(key);
        stringBuilder.append("=");
        int secretStart = stringBuilder.length();
        stringBuilder.append(secret);
        // the secret is masked in the log
        LogUtil.d("SHA256_JSON_before:" + stringBuilder.substring(0, secretStart) + "***");
        String sign = sha256Hex(stringBuilder.toString()).toLowerCase();
        LogUtil.d("SHA256_JSON_after:" + sign);
        try {
            // putOpt replaces any value already stored under the name.
            params.putOpt(_signParamName, sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the JSON without recursion. The root's scalar fields go straight into the result,
     * while nested objects and arrays are pushed onto stacks. Each loop pass pops at most one
     * object and one array, flattens them and merges what they queue back in. isContinue turns
     * true once both stacks are empty, which ends the loop. Example: {"a":{"b":1},"c":[2,"x"]}
     * yields a.b=1, c[0]=2, c[1]=x.
     */
    private static SortedMap<String, String> flattenJson(JSONObject json) {
        JsonParseData data = flattenJsonObject("", json);
        boolean isContinue;
        do {
            isContinue = data == null || (data.getJsonObjectStack().isEmpty() && data.getJsonArrayStack().isEmpty());
            if (!isContinue) {
                if (!data.getJsonObjectStack().isEmpty()) {
                    JsonParseData.JsonObjStackData stackData = data.getJsonObjectStack().pop();
                    if (stackData != null) {
                        // Containers found at this level are pushed onto data's stacks by add, so
                        // deeper levels are handled in later passes.
                        data.add(flattenJsonObject(stackData.getKey(), stackData.getJsonObject()));
                    }
                }
                if (!data.getJsonArrayStack().isEmpty()) {
                    JsonParseData.JsonArrayStackData stackData = data.getJsonArrayStack().pop();
                    if (stackData != null) {
                        data.add(flattenJsonArray(stackData.getKey(), stackData.getJsonArray()));
                    }
                }
            }
        } while (!isContinue);

        // Null input gives null; the callers then sign only the key=secret pair.
        return data != null ? data.getStringPair() : null;
    }

    /**
     * Flattens one level: scalars become prefix.key entries, and child containers are queued with
     * their full path. A non-empty prefix gets a trailing ".", so key b under "a" becomes "a.b".
     */
    private static JsonParseData flattenJsonObject(String prefixStr, JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        if (prefixStr == null) {
            prefixStr = "";
        }
        if (prefixStr.length() > 0 && !prefixStr.endsWith(".")) {
            prefixStr += ".";
        }
        JsonParseData data = new JsonParseData();
        Iterator<?> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = jsonObject.opt(key);
            String valuePrefix = prefixStr + key;
            // opt returns null only for an absent key; JSONObject.NULL is not null and is stored
            // as "null". Empty strings are kept here, unlike in arrays.
            if (value == null) {
                continue;
            }
            if (value instanceof JSONObject) {
                data.add(valuePrefix, (JSONObject) value);
            } else if (value instanceof JSONArray) {
                data.add(valuePrefix, (JSONArray) value);
            } else {
                try {
                    data.add(valuePrefix, value.toString());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }


        }
        return data;
    }


    /**
     * Elements become prefix[i], such as "c[0]". Nested arrays give "c[0][1]", and objects inside
     * give "c[0].x" on a later pass.
     */
    private static JsonParseData flattenJsonArray(String prefixStr, JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        if (prefixStr == null) {
            prefixStr = "";
        }
        // A trailing dot is dropped so the index attaches directly to the name.
        if (prefixStr.length() > 0 && prefixStr.trim().endsWith(".")) {
            prefixStr = prefixStr.substring(0, prefixStr.length() - 1);
        }
        JsonParseData data = new JsonParseData();
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            String valuePrefix = prefixStr + "[" + i + "]";
            Object value = jsonArray.opt(i);
            if (value == null) {
                continue;
            }
            if (value instanceof JSONObject) {
                data.add(valuePrefix, (JSONObject) value);
            } else if (value instanceof JSONArray) {
                data.add(valuePrefix, (JSONArray) value);
            } else {
                // Empty string elements are omitted, so ["", "x"] under c yields only c[1]=x.
                if (!(value instanceof String) || ((String) value).length() != 0){
                    try {
                        data.add(valuePrefix, value.toString());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        return data;
    }

    /**
     * Holds the state for one flatten step: finished path/value pairs in sorted order, plus stacks
     * of containers still to expand.
     */
    static class JsonParseData {
        /**
         * The comparator matches natural String order, so paths sort by UTF-16 code unit; "a.b"
         * comes before "a[0]" because '.' precedes '['.
         */
        SortedMap<String, String> stringPair = new TreeMap<>(
                new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return lhs.compareTo(rhs);
                    }
                }
        );
        Stack<JsonObjStackData> jsonObjectStack = new Stack<>();
        Stack<JsonArrayStackData> jsonArrayStack = new Stack<>();

        public JsonParseData add(String key, String value) {
            if (key != null && value != null) {
                stringPair.put(key, value);
            }
            return this;
        }

        public Stack<JsonArrayStackData> getJsonArrayStack() {
            return jsonArrayStack;
        }

        public Stack<JsonObjStackData> getJsonObjectStack() {
            return jsonObjectStack;
        }

        public SortedMap<String, String> getStringPair() {
            return stringPair;
        }

        public JsonParseData add(String prefixStr, JSONObject value) {
            if (value != null) {
                jsonObjectStack.push(new JsonObjStackData(prefixStr, value));
            }
            return this;
        }

        public JsonParseData add(String prefixStr, JSONArray value) {
            if (value != null) {
                jsonArrayStack.push(new JsonArrayStackData(prefixStr, value));
            }
            return this;
        }

        /**
         * Merges a child result. Pairs are copied, with a later identical path replacing the
         * earlier value, and pending containers are moved onto this object's stacks, which empties
         * the child. The move reverses their order, which does not change the sorted output.
         */
        public JsonParseData add(JsonParseData data) {
            if (data != null) {
                stringPair.putAll(data.stringPair);
                while (!data.jsonObjectStack.isEmpty()) {
                    JsonObjStackData stackData = data.jsonObjectStack.pop();
                    if (stackData != null) {
                        jsonObjectStack.push(stackData);
                    }
                }
                while (!data.jsonArrayStack.isEmpty()) {
                    JsonArrayStackData arrayStackData = data.jsonArrayStack.pop();
                    if (arrayStackData != null) {
                        jsonArrayStack.push(arrayStackData);
                    }
                }
            }
            return this;
        }


        /**
         * Pending array paired with its path; a null path is stored as "".
         */
        static class JsonArrayStackData {
            String key;
            JSONArray jsonArray;

            public JsonArrayStackData(String key, JSONArray jsonArray) {
                this.key = key != null ? key : "";
                this.jsonArray = jsonArray;
            }

            public JSONArray getJsonArray() {
                return jsonArray;
            }

            public String getKey() {
                return key;
            }
        }

        /**
         * Pending object paired with its path; a null path is stored as "".
         */
        static class JsonObjStackData {
            String key;
            JSONObject jsonObject;

            public JsonObjStackData(String key, JSONObject jsonObject) {
                this.key = key != null ? key : "";
                this.jsonObject = jsonObject;
            }

            public JSONObject getJsonObject() {
                return jsonObject;
            }

            public String getKey() {
                return key;
            }
        }
    }


    /**
     * Joins the non-null arguments, skipping any equal to "null" in any letter case. It returns
     * characters 8 to 23 of the 32-character lowercase MD5 hex, a 16-character sign. For ("a",
     * null, "NULL", "b") the hashed text is "ab".
     */
    public static String productSign(String... args) {
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            if (arg != null && !"null".equalsIgnoreCase(arg)) {
                sb.append(arg);
            }
        }
        return md5Hex(sb.toString()).substring(8, 24);
    }

    /**
     * Uppercase counterpart of toHexString; 32 SHA-256 bytes give 64 characters.
     */
    private static String bytesToHexUpper(byte[] bytes) {

        char[] hexArray = "0123456789ABCDEF".toCharArray();

        char[] resultCharArray = new char[bytes.length * 2];

        int index = 0;

        for (byte b : bytes) {

            int v = b & 0xFF;

            resultCharArray[index * 2] = hexArray[v >>> 4];

            resultCharArray[index * 2 + 1] = hexArray[v & 0x0F];

            index++;

        }
        return new String(resultCharArray);
    }

    private static String md5Hex(final String message) {
        MessageDigest digest = newMd5Digest();
        // getBytes() uses the platform default charset, whereas sha256Hex asks for UTF-8.
        digest.update(message.getBytes());
        return toHexString(digest.digest());
    }

    /**
     * Returns null when MD5 is unavailable; the exception is dropped.
     */
    private static MessageDigest newMd5Digest() {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }
        return messageDigest;
    }

}
