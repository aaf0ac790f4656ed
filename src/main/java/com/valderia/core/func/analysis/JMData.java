package com.valderia.core.func.analysis;

import android.content.Context;

import com.valderia.core.func.analysis.comman.AnalyticsManager;
import com.valderia.core.func.analysis.comman.GlobalParams;
import com.valderia.core.func.analysis.config.AnalyzeConfigImpl;
import com.valderia.core.func.analysis.lifecycle.AppMonitorProvider;

import java.util.Map;

/**
 * Entry point of the analytics module: settings go to AnalyzeConfigImpl, events to
 * AnalyticsManager, resume and pause to the app's foreground monitor.
 */
public class JMData {

    public static final String TAG = "JMData";

    public static void init(Context context, JMConfiguration configuration) {
        AnalyzeConfigImpl.getInstance().init(context, configuration);
        AnalyticsManager.startAnalysis(context);
    }

    public static void onResume() {
        AppMonitorProvider.getMonitor().onAppResume();
    }

    public static void onPause() {
        AppMonitorProvider.getMonitor().onAppPause();
    }

    /**
     * Each entry is added to every later event that does not carry the key itself.
     */
    public static void setGlobalParams(Map params) {
        for (Object key : params.keySet()) {
            GlobalParams.putParam(String.valueOf(key), params.get(key));
        }
    }

    public static void onEvent(String eventName, Map eventDetails) {
        AnalyticsManager.getInstance().recordEvent(eventName, eventDetails);
    }

    /**
     * Detail events are sent only while enableLogDetailEvent(true) is in force.
     */
    public static void onDetailEvent(String eventName, Map eventDetails) {
        AnalyticsManager.getInstance().logEvent(eventName, eventDetails);
    }

    public static void enableLogDetailEvent(boolean enable) {
        AnalyticsManager.getInstance().setReportEnabled(enable);
    }
}
