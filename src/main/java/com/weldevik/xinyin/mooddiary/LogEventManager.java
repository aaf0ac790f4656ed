/*
 * Passes Dart calls over a Flutter method channel to an event-logging library. init configures the
 * library, logEvent records a named event with a map of properties, and getPuid returns the value
 * Puid gives for the application. The shared instance must be set up with init(activity, engine)
 * before calls arrive, because the handlers use the application it stores. Each call answers with
 * a value, or with an error whose string code comes from ErrorCode.
 */
package com.weldevik.xinyin.mooddiary;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.valderia.core.ModuleAnalysis;
import com.valderia.core.func.analysis.JMConfiguration;
import com.valderia.core.utils.device.Puid;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class LogEventManager {
    private static final String TAG = "LogEventManager";
    private MethodChannel flutterChannel;
    private MethodChannel nativeChannel;
    FlutterEngine mflutterEngine;
    Application application;
    WeakReference<Activity> flutterActivity;
    private LogEventManager() {


    }

    private static class Instance {
        static final LogEventManager instance = new LogEventManager();
    }
    public static LogEventManager getInstance() {
        return Instance.instance;
    }

    /**
     * Same setup as AndroidMethodManager but with its own channel names, so both handlers can live
     * on one engine.
     */
    public void init(Activity activity, FlutterEngine flutterEngine) {
        this.mflutterEngine = flutterEngine;
        this.application = activity.getApplication();
        this.flutterActivity = new WeakReference<>(activity);
        this.flutterChannel = new MethodChannel(mflutterEngine.getDartExecutor().getBinaryMessenger(), "xingyin/log_event_flutter");
        nativeChannel = new MethodChannel(mflutterEngine.getDartExecutor().getBinaryMessenger(), "xingyin/log_event_native");
        nativeChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler()  {

            @Override
            public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
                Log.e(TAG, "xingyin LogEventManager flutter call " + methodCall.method + methodCall.arguments());
                if (methodCall.method.equals("init")) {
                    initLog(methodCall, result);
                } else if (methodCall.method.equals("logEvent")) {
                    logEvent(methodCall, result);
                } else if (methodCall.method.equals("getPuid")) {
                    getPuid(methodCall, result);
                } else{
                    result.notImplemented();
                }
            }
        });

    }

    /**
     * All three strings are required. If any is missing, the call fails with CODE_PARAM_ERROR
     * before the library is touched, and exceptions during setup come back as
     * CODE_UNEXPECTED_ERROR.
     */
    private void initLog(MethodCall methodCall, MethodChannel.Result result) {
        String analyzeHost = methodCall.argument("analyzeHost");
        String analyzeFlow = methodCall.argument("analyzeFlow");
        String analyzeCgi = methodCall.argument("analyzeCgi");
        if (analyzeHost == null || analyzeFlow == null || analyzeCgi == null) {
            result.error(ErrorCode.CODE_PARAM_ERROR.value, "miss some param", null);
            return;
        }
        try {
            ModuleAnalysis.init(application, JMConfiguration.init(analyzeCgi), analyzeHost, analyzeFlow);
            result.success(true);
        } catch (Throwable e) {
             result.error(ErrorCode.CODE_UNEXPECTED_ERROR.value, e.toString(), null);
        }
    }

    /**
     * Only eventName is required; a missing eventArgument becomes an empty map, so the library
     * never receives null properties.
     */
    private void logEvent(MethodCall methodCall, MethodChannel.Result result) {
        String eventName = methodCall.argument("eventName");
        Map<String, Object> eventArgument = methodCall.argument("eventArgument");
        if (eventName == null) {
            result.error(ErrorCode.CODE_PARAM_ERROR.value, "miss param eventName", null);
            return;
        }
        if (eventArgument == null) {
            eventArgument = new HashMap<String, Object>();
        }
        try {
            ModuleAnalysis.logCustomEvent(eventName, eventArgument);
            result.success(true);
        } catch (Throwable e) {
             result.error(ErrorCode.CODE_UNEXPECTED_ERROR.value, e.toString(), null);
        }
    }
    /**
     * Returns whatever Puid.getPuid yields for the stored application as the success value.
     */
    private void getPuid(MethodCall methodCall, MethodChannel.Result result) {
        try {
            result.success(Puid.getPuid(application));
        } catch (Throwable e) {
             result.error(ErrorCode.CODE_UNEXPECTED_ERROR.value, e.toString(), null);
        }
    }

    /**
     * String codes passed to result.error; the values are the same as in the AndroidMethodManager
     * enum.
     */
    enum ErrorCode {
        CODE_SUCCEED("0"),
        CODE_UNEXPECTED_ERROR("1"),
        CODE_PARAM_ERROR("2");

        String value;
        private ErrorCode(String value) {
            this.value=value;
        }
    }
}
