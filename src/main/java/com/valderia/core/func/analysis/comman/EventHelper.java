/*
 * Small static helpers: a session key from config ids, and the wall clock in whole seconds.
 */
package com.valderia.core.func.analysis.comman;

import android.content.Context;

import com.valderia.core.func.analysis.config.AnalyzeConfigImpl;
import com.valderia.core.utils.text.StringUtil;

 class EventHelper {

    /**
     * Joins the two ids with "_" ("12" and "7" give "12_7"), or returns just gameid when cpid is
     * blank.
     */
    public static String buildSessionKey(Context context) {
        String cpid = AnalyzeConfigImpl.getInstance().getCpid();
        String gameid = AnalyzeConfigImpl.getInstance().getGameid();
        String sessionKey = cpid + "_" + gameid;
        if (StringUtil.isBlank(cpid)) {
            sessionKey = gameid;
        }
        return sessionKey;
    }

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
