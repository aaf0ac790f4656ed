/*
 * Holds one process-wide bridge between a Flutter engine and the one-click login SubSDK. init must
 * run first: it keeps the engine, the application and a weak hold on the activity, opens two
 * method channels and installs the handler on the native one. Each Dart call is routed by method
 * name to a SubSDK call. Asynchronous ones answer through answer()'s callback, the rest answer at
 * once, and any throw becomes an error reply.
 */
package com.weldevik.xinyin.mooddiary;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.callenex.onelogin.sdk.client.SubCallback;
import com.callenex.onelogin.sdk.client.SubSDK;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridges Flutter to the one-click login client SubSDK. Dart calls arrive on
 * "xingyin/one_login_native"; a SubCallback result goes back as the call's answer, a map of "flag"
 * and "msg", on the main thread.
 */
public class OneLoginManager {
    private static final String TAG = "OneLoginManager";
    private MethodChannel flutterChannel;
    private MethodChannel nativeChannel;
    /**
     * Set together by init; a second init replaces them and opens fresh channels on the engine it
     * is given.
     */
    FlutterEngine mflutterEngine;
    Application application;
    /**
     * Weak, so this singleton does not keep a finished activity alive; once it is cleared,
     * context() falls back to the application.
     */
    WeakReference<Activity> flutterActivity;

    private OneLoginManager() {
    }

    /**
     * Holder class: the JVM's class initialisation builds the instance once, on the first
     * getInstance call, even with racing threads.
     */
    private static class Instance {
        static final OneLoginManager instance = new OneLoginManager();
    }

    public static OneLoginManager getInstance() {
        return Instance.instance;
    }

    public void init(Activity activity, FlutterEngine flutterEngine) {
        this.mflutterEngine = flutterEngine;
        this.application = activity.getApplication();
        this.flutterActivity = new WeakReference<>(activity);
        this.flutterChannel = new MethodChannel(mflutterEngine.getDartExecutor().getBinaryMessenger(), "xingyin/one_login_flutter");
        nativeChannel = new MethodChannel(mflutterEngine.getDartExecutor().getBinaryMessenger(), "xingyin/one_login_native");
        nativeChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {

            @Override
            public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
                Log.e(TAG, "xingyin OneLoginManager flutter call " + methodCall.method + methodCall.arguments());
                try {
                    // appid and appKey are passed as they come; a missing one reaches SubSDK.init
                    // as null, since no check is made here.
                    if (methodCall.method.equals("init")) {
                        SubSDK.init(context(), methodCall.argument("appid"), methodCall.argument("appKey"), answer(result));
                    } else if (methodCall.method.equals("getLoginAccessCode")) {
                        SubSDK.getLoginAccessCode(context(), answer(result));
                    } else if (methodCall.method.equals("getLoginToken")) {
                        // No theme: the operator's own authorization page.
                        SubSDK.getLoginToken(context(), null, answer(result));
                    } else if (methodCall.method.equals("getPhoneNumber")) {
                        SubSDK.getPhoneNumber(context(), answer(result));
                    } else if (methodCall.method.equals("setTimeout")) {
                        setTimeout(methodCall, result);
                    } else if (methodCall.method.equals("isShowLog")) {
                        isShowLog(methodCall, result);
                    } else if (methodCall.method.equals("quitActivity")) {
                        // These two act synchronously and answer true at once; no outcome from the
                        // SDK is reported back.
                        SubSDK.quitActivity(context());
                        result.success(true);
                    } else if (methodCall.method.equals("delScrip")) {
                        SubSDK.delScrip(context());
                        result.success(true);
                    } else if (methodCall.method.equals("getOperatortype")) {
                        // The SDK's return value is sent back as is, so it must be a type
                        // Flutter's standard codec can encode.
                        result.success(SubSDK.getOperatortype(context()));
                    } else if (methodCall.method.equals("getNetworkType")) {
                        result.success(SubSDK.getNetworkType(context()));
                    } else {
                        result.notImplemented();
                    }
                } catch (Throwable e) {
                    // Catching Throwable keeps any SDK failure, even an Error, inside the handler;
                    // Dart gets code "1" with the throwable's text.
                    result.error(ErrorCode.CODE_UNEXPECTED_ERROR.value, e.toString(), null);
                }
            }
        });
    }

    private void setTimeout(MethodCall methodCall, MethodChannel.Result result) {
        // argument() casts on assignment, so a Dart double such as 7.5 throws ClassCastException
        // here, which the handler turns into code "1".
        Integer timeOut = methodCall.argument("timeOut");
        // Only absence is checked: a missing key answers code "2", and SubSDK is not called.
        if (timeOut == null) {
            result.error(ErrorCode.CODE_PARAM_ERROR.value, "miss param timeOut", null);
            return;
        }
        SubSDK.setTimeout(timeOut);
        result.success(true);
    }

    private void isShowLog(MethodCall methodCall, MethodChannel.Result result) {
        Boolean isShowLog = methodCall.argument("isShowLog");
        if (isShowLog == null) {
            result.error(ErrorCode.CODE_PARAM_ERROR.value, "miss param isShowLog", null);
            return;
        }
        SubSDK.isShowLog(isShowLog);
        result.success(true);
    }

    /**
     * The activity while it lives, else the application.
     */
    private Context context() {
        Activity activity = flutterActivity.get();
        return activity != null ? activity : application;
    }

    /**
     * The SubCallback that answers the call: HTTP results come on OkHttp's threads, so the answer
     * is posted to the main thread.
     */
    private SubCallback answer(final MethodChannel.Result result) {
        // Each call gets a fresh callback tied to its own Result; Flutter accepts one reply per
        // Result.
        return new SubCallback() {
            @Override
            public void onResult(boolean flag, String msg) {
                // The map is filled before posting and only read on the main thread, e.g. {flag:
                // true, msg: "..."}; a null msg goes through as null.
                final Map<String, Object> answer = new HashMap<>();
                answer.put("flag", flag);
                answer.put("msg", msg);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        result.success(answer);
                    }
                });
            }
        };
    }

    /**
     * Codes are strings because Result.error takes a String code; "1" answers any throw, "2" a
     * missing argument.
     */
    enum ErrorCode {
        CODE_SUCCEED("0"),
        CODE_UNEXPECTED_ERROR("1"),
        CODE_PARAM_ERROR("2");

        String value;

        private ErrorCode(String value) {
            this.value = value;
        }
    }
}
