/*
 * A process-wide map of parameters merged into every event in dispatchToService; keys already on
 * the event are kept.
 */
package com.valderia.core.func.analysis.comman;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalParams {

    private static final Map<String, Object> params = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap throws NullPointerException for a null key or value.
     */
    public static void putParam(String key, Object value) {
        params.put(key, value);
    }

    /**
     * Returns true even when the key was absent; a null key throws and returns false.
     */
    public static boolean removeParam(String key) {
        try {
            params.remove(key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void applyParams(Event event) {
        if (event == null) {
            return;
        }
        event.add(params);
    }
}
