/*
 * Lets Flutter start an Alipay payment. A "startPay" call on "xingyin/ali_native_sdk" is validated
 * on the calling thread. PayTask.payV2 then runs on a newly started thread, and its result map, or
 * the error, is delivered to the same Dart result on the main thread. init must run first: it
 * creates the channels and keeps the Activity through a WeakReference, which PayTask later
 * receives.
 */
package com.weldevik.xinyin.mooddiary;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AliSDKManager {

    private static final String TAG = "AliSDKManager";

    private static class Instance {
        static final AliSDKManager instance = new AliSDKManager();
    }

    private AliSDKManager() {
    }

    public static AliSDKManager getInstance() {
        return AliSDKManager.Instance.instance;
    }

    FlutterEngine mflutterEngine;
    XingyinApplication application;
    WeakReference<Activity> flutterActivity;
    private MethodChannel flutterChannel;
    private MethodChannel nativeChannel;

    public void init(Activity activity, FlutterEngine flutterEngine) {
        mflutterEngine = flutterEngine;
        // The cast requires the app's Application to be a XingyinApplication; any other type
        // throws ClassCastException here.
        application = (XingyinApplication) activity.getApplication();
        // Held weakly so this singleton does not keep the Activity alive. If the Activity has been
        // collected, get() returns null when PayTask is built.
        flutterActivity = new WeakReference<>(activity);

        flutterChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "xingyin/ali_flutter_sdk");
        nativeChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "xingyin/ali_native_sdk");

        nativeChannel.setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        Log.e(TAG,"xingyin AliSDKManager flutter call "+call.method+call.arguments);
                        if(call.method.equals("startPay")) {
                            startPay(call,result);
                        } else {
                            result.notImplemented();
                        }
                    }
                }
        );
    }

    /**
     * 发起支付宝支付
     */
    private void startPay(MethodCall call, MethodChannel.Result result) {
        String orderInfo = call.argument("orderInfo");
        Integer isShowPayLoading = call.argument("isShowPayLoading");
        // A null or empty orderInfo is answered with CODE_PARAM_ERROR ("2"), and no thread is
        // started.
        if(orderInfo == null || orderInfo.isEmpty()) {
            result.error(ErrorCode.CODE_PARAM_ERROR.value,"miss orderInfo",null);
            return;
        }

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    PayTask alipay = new PayTask(flutterActivity.get());
                    // payV2 blocks until the payment flow ends, which is why it runs on its own
                    // thread rather than on the main thread.
                    Map<String,String> resultMap = alipay.payV2(orderInfo,true);
                    Log.i("msp", resultMap.toString());
                    // 回到主线程返回结果
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            result.success(resultMap);
                        }
                    });
                } catch (Throwable e) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            result.error(ErrorCode.CODE_UNEXPECTED_ERROR.value,e.getMessage(),e.toString());
                        }
                    });
                }

            }
        };


        // Every startPay call starts a new thread, so concurrent calls each run their own PayTask.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }



    enum ErrorCode {
        CODE_SUCCEED("0"),
        CODE_UNEXPECTED_ERROR("1"),
        CODE_PARAM_ERROR("2");

        String value;

        private ErrorCode(String code) {
            value = code;
        }
    }

    /**
     * Runs the work immediately when already on the main looper, otherwise posts it there. Either
     * way, result is answered on the main thread.
     */
    private void runOnMain(Runnable work) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            work.run();
        } else {
            new Handler(Looper.getMainLooper()).post(work);
        }
    }
}
