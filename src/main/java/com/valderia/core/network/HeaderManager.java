/*
 * Process-wide singleton holding request headers, filled by init with app and device identifiers
 * and changed through putHeader and removeHeader. getHeaderSign signs a fixed subset of those
 * headers plus a JSON body. It sorts them by key, joins them as key=value&, appends a secret pair
 * and takes the MD5. It then returns a copy of all headers with "sign" added. A header absent at
 * signing time is written as the text null, so init should run before signing.
 */
package com.valderia.core.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valderia.core.utils.app.PackageUtil;
import com.valderia.core.utils.encrypt.MD5Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class HeaderManager {

    public static final String HEADER_KEY_SESSION_TOKEN = "session-token";
    /**
     * ConcurrentHashMap rejects null keys and values, so a null value from putHeader, or a null
     * gameId in init, throws NullPointerException.
     */
    Map<String, String> headers = new ConcurrentHashMap<>();

    private HeaderManager() {
    }

    public static HeaderManager getInstance() {
        return Instance.instance;
    }

    public Map<String, String> getHeaderSign(String json) {

        // TreeMap sorts keys, and '_' sorts before lowercase letters, so the order is _body,
        // device-id, game-id, package-name, session-token, system.
        TreeMap<String, String> allParamsMap = new TreeMap<>();
        allParamsMap.put("game-id", headers.get("game-id"));
        allParamsMap.put("package-name", headers.get("package-name"));
        // init does not set device-id; it must come from putHeader, or it is signed as null.
        allParamsMap.put("device-id", headers.get("device-id"));
        allParamsMap.put("system", headers.get("system"));
        allParamsMap.put("_body", json);
        // The session token is signed only when present and non-empty.
        if (!TextUtils.isEmpty(headers.get(HEADER_KEY_SESSION_TOKEN))) {
            allParamsMap.put(HEADER_KEY_SESSION_TOKEN, headers.get(HEADER_KEY_SESSION_TOKEN));
        }
        StringBuilder sb = new StringBuilder();
        Set<String> keys = allParamsMap.keySet();
        for (Object key : keys) {
            sb.append(key).append("=")
                    .append(allParamsMap.get(key))
                    .append("&");
        }
        sb.append("secret").append("=").append("YOUR_SIGN_SECRET");
        String sign = MD5Util.getMD5String(sb.toString());
        // The copy keeps sign out of the shared map and carries every header, including ones that
        // were not signed.
        Map<String, String> result = new HashMap<>(headers);
        result.put("sign", sign);
        return result;
    }

    /**
     * Returns the live map, so caller edits change every later getHeaderSign result.
     */
    public Map<String, String> getHeadersMap() {
        return headers;
    }

    public void init(Context context, String gameId) {
        if (context == null) {
            return;
        }

        headers.put("game-id", gameId);
        headers.put("package-name", context.getPackageName());
        headers.put("pn", context.getPackageName());
        headers.put("system", "android");
        headers.put("os", "android");
        headers.put("package_version", String.valueOf(PackageUtil.getAppVersionCode(context)));
        headers.put("brand", Build.MANUFACTURER);
        headers.put("model", Build.MODEL);
        headers.put("system_vn", Build.VERSION.RELEASE);
    }

    /**
     * to add extra header
     *
     * @param key   header key
     * @param value value
     */
    public void putHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * to remove header
     *
     */
    public void removeHeader(String key) {
        if (key == null) {
            return;
        }
        headers.remove(key);
    }

    private static class Instance {
        static HeaderManager instance = new HeaderManager();
    }

}
