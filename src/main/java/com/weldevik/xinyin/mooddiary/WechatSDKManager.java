/*
 * Bridges a Flutter app to the WeChat open SDK: Dart calls on one method channel set up the SDK,
 * share an image or start a payment, and WeChat callbacks are sent back to Dart on a second
 * channel. init must run first; it stores the engine, the application and the activity, and
 * installs the handler that routes initSDK, startPay and sendImage. initSDK creates the IWXAPI
 * held in msgApi, which sendImage and startPay both need. startPay runs the payment from
 * WXPayEntryActivity's resume events, while onResp and onReq pass SDK results to Dart on the main
 * thread.
 */
package com.weldevik.xinyin.mooddiary;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.weldevik.xinyin.mooddiary.utils.ImageUtil;
import com.weldevik.xinyin.mooddiary.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class WechatSDKManager {

    private static final String TAG = "WechatSDKManager";

    /**
     * Holder idiom: the JVM creates the single instance the first time getInstance touches this
     * class, so no locking is needed.
     */
    private static class Instance {
        static final WechatSDKManager instance = new WechatSDKManager();
    }

    public static WechatSDKManager getInstance() {
        return Instance.instance;
    }

    /**
     * Set only by init; every other method assumes init has already run.
     */
    FlutterEngine mflutterEngine;
    XingyinApplication application;
    WeakReference<Activity> flutterActivity;
    String appid;
    /**
     * Stays null until initSDK succeeds, and sendImage and startPay reject calls while it is null.
     */
    public IWXAPI msgApi;
    /**
     * Outgoing channel that carries onResp, onReq and onPayFail to Dart; the inbound handler is
     * registered on nativeChannel instead.
     */
    private MethodChannel flutterChannel;
    private MethodChannel nativeChannel;

    private WechatSDKManager() {

    }

    /**
     * The activity's application must be a XingyinApplication, or the cast throws; the activity
     * itself is held weakly so this singleton does not keep it alive.
     */
    public void init(Activity flutterActivity, FlutterEngine flutterEngine) {
        this.mflutterEngine = flutterEngine;
        this.application = (XingyinApplication) flutterActivity.getApplication();
        this.flutterActivity = new WeakReference<>(flutterActivity);
        flutterChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "xingyin/wechat_flutter_sdk");
        nativeChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "xingyin/wechat_native_sdk");
        nativeChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
                Log.e(TAG, "xingyin WechatSDKManager flutter call " + call.method + call.arguments);
                if (call.method.equals("initSDK")) {
                    initSDK(call, result);
                } else if (call.method.equals("startPay")) {
                    startPay(call, result);
                } else if (call.method.equals("sendImage")) {
                    sendImage(call, result);
                } else {
                    // Any method name other than the three routed ones is answered as not
                    // implemented, so Dart sees a MissingPluginException rather than silence.
                    result.notImplemented();
                }
            }
        });
    }

    private void initSDK(MethodCall call, MethodChannel.Result result) {
        // A missing or empty appid fails with CODE_PARAM_ERROR before any SDK object is made.
        String appId = call.argument("appid");
        if (appId == null || appId.isEmpty()) {
            result.error(ErrorCode.CODE_PARAM_ERROR.value, "miss appid", null);
            return;
        }
        // The appid field is stored before the try block, so it keeps the new value even when SDK
        // creation fails below.
        appid = appId;
        try {
            IWXAPI msgApi = WXAPIFactory.createWXAPI(application, appId, true);
            msgApi.registerApp(appId);
            this.msgApi = msgApi;
            // When WeChat broadcasts a refresh, the app registers again using the appid stored on
            // the manager; each successful initSDK call adds another receiver of this kind.
            BroadcastReceiver refresh = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    WechatSDKManager.this.msgApi.registerApp(appid);
                }
            };
            IntentFilter filter = new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
            // From API 33 a runtime receiver names its export; WeChat, another app, sends this one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                application.registerReceiver(refresh, filter, Context.RECEIVER_EXPORTED);
            } else {
                application.registerReceiver(refresh, filter);
            }
            result.success(appId);
        } catch (Throwable e) {
            result.error(ErrorCode.CODE_UNEXPECTED_ERROR.value, e.getMessage(), e.toString());
        }

    }

    private void sendImage(MethodCall call, MethodChannel.Result result) {
        if (msgApi == null) {
            result.error(ErrorCode.CODE_PARAM_ERROR.value, "miss init", null);
            return;
        }
        String imageFilePath = call.argument("imageFilePath");
        // The scene is unboxed into req.scene further down, so a missing scene throws there and is
        // reported as CODE_UNEXPECTED_ERROR.
        Integer scene = call.argument("scene");
        String tagName = call.argument("tagName");
        String messageExt = call.argument("messageExt");
        String action = call.argument("action");
        if (imageFilePath == null) {
            result.error(ErrorCode.CODE_PARAM_ERROR.value, "miss imageFilePath", null);
            return;
        }
        File file = new File(imageFilePath);
        if (!file.exists()) {
            result.error(ErrorCode.CODE_PARAM_ERROR.value, "imageFilePath not exists", null);
            return;
        }
        try {
            // decodeFile returns null for a file it cannot decode; a later call then fails and the
            // catch reports it to Dart.
            Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath);
            // The limit passed is 25 * 1024 * 1024 = 26,214,400 bytes.
            WXImageObject imageObject = new WXImageObject(ImageUtil.compressImage(bitmap, 25 * 1024 * 1024));
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imageObject;
            msg.messageAction = action;
            msg.mediaTagName = tagName;
            msg.messageExt = messageExt;
            // The thumbnail is scaled to 150 by 150 pixels, ignoring the aspect ratio, and is made
            // before the full bitmap is recycled on the next line.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
            bitmap.recycle();
            msg.thumbData = bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = scene;

            msgApi.sendReq(req);
            // Success only means the request was handed to the SDK; the share result arrives later
            // through onResp.
            result.success(imageFilePath);
        } catch (Throwable e) {
            result.error(ErrorCode.CODE_UNEXPECTED_ERROR.value, e.getMessage(), e.toString());
        }
    }

    @Nullable
    private String getFileUri(Context context, @Nullable File file) {
        if (file != null && file.exists()) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".xingyin_downloader.provider", file);
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri.toString();
        }
        return null;
    }

    /**
     * Gives a request ID built from the type and the current milliseconds, so "img" at 1234 ms
     * becomes "img1234"; a null type gives just "1234".
     */
    private String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Encodes as PNG; the quality value 100 has no effect for lossless PNG. When needRecycle is
     * true the bitmap cannot be used after this returns.
     */
    private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void startPay(MethodCall call, MethodChannel.Result result) {
        String appid = call.argument("appid");
        String partnerid = call.argument("partnerid");
        String prepayid = call.argument("prepayid");
        String packageStr = call.argument("package");
        String noncestr = call.argument("noncestr");
        String timestamp = call.argument("timestamp");
        String sign = call.argument("sign");
        String listenId = call.argument("listenId");
        // All eight strings must be present and non-empty; parameters are checked before the init
        // check, so a bad call fails with "miss param" even before initSDK.
        if (appid == null || appid.isEmpty()
                || partnerid == null || partnerid.isEmpty()
                || prepayid == null || prepayid.isEmpty()
                || packageStr == null || packageStr.isEmpty()
                || noncestr == null || noncestr.isEmpty()
                || timestamp == null || timestamp.isEmpty()
                || sign == null || sign.isEmpty()
                || listenId == null || listenId.isEmpty()
        ) {
            result.error(ErrorCode.CODE_PARAM_ERROR.value, "miss param", null);
            return;
        }
        if (msgApi == null) {
            result.error(ErrorCode.CODE_PARAM_ERROR.value, "miss init", null);
            return;
        }
        // The request is kept in a Runnable so it can run either right away or once
        // WXPayEntryActivity resumes; listenId becomes the transaction, which lets Dart match the
        // later onResp.
        final Runnable doStartPay = new Runnable() {
            @Override
            public void run() {
                try {
                    PayReq request = new PayReq();
                    request.appId = appid;
                    request.partnerId = partnerid;
                    request.prepayId = prepayid;
                    request.packageValue = packageStr;
                    request.nonceStr = noncestr;
                    request.timeStamp = timestamp;
                    request.sign = sign;
                    request.transaction = listenId;
                    msgApi.sendReq(request);
                    result.success(listenId);
                } catch (Throwable e) {
                    result.error(ErrorCode.CODE_UNEXPECTED_ERROR.value, e.getMessage(), e.toString());
                }
            }
        };
        // A one-element array, because the anonymous callback cannot change a captured local int;
        // it counts resumes of WXPayEntryActivity for this payment.
        final int[] resumeCount = { 0 };

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if (activity instanceof WXPayEntryActivity) {
                    // The first resume is the activity opening, so payment starts; a later resume
                    // means the user came back from WeChat.
                    if (++resumeCount[0] == 1) {
                        doStartPay.run();
                    } else {
                        application.unregisterActivityLifecycleCallbacks(this);
                        WeakReference<Activity> payActivityRef = new WeakReference<>(activity);
                        // Five seconds after the return, the payment activity is finished if it is
                        // still alive and Dart gets onPayFail for this listenId.
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                Activity payActivity = payActivityRef.get();
                                if (payActivity != null && !payActivity.isFinishing() && !payActivity.isDestroyed()) {
                                    payActivity.finish();
                                }
                                callPayFail(listenId, "return withoutPay");
                            }
                        }, 5000);

                    }
                }
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(@NonNull Activity activity) {}

            @Override
            public void onActivityPaused(@NonNull Activity activity) {}

            @Override
            public void onActivityStopped(@NonNull Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

            // The callbacks are also removed when an activity is destroyed, so a flow whose
            // activity goes away does not report later.
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                application.unregisterActivityLifecycleCallbacks(this);
            }
        });
        // If WXPayEntryActivity is already on top, no new resume will mark the start, so the count
        // is set to one by hand and payment runs at once.
        if (application.topActivity != null && application.topActivity.get() != null && application.topActivity.get() instanceof WXPayEntryActivity) {
            resumeCount[0] += 1;
            doStartPay.run();
        } else {
            Intent intent = new Intent(application, WXPayEntryActivity.class);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }
    }

    /**
     * The double-brace HashMap is an anonymous subclass that holds a reference to this manager;
     * Dart gets it as a map with listenId and reason.
     */
    private void callPayFail(final String listenId, final String reason) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    flutterChannel.invokeMethod("onPayFail", new HashMap(){
                        {
                            put("listenId", listenId);
                            put("reason", reason);
                        }
                    });
                } catch (Throwable e) {}
            }
        });
    }

    public void onResp(final BaseResp resp) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Map typedResp = null;
                try {
                    Gson gson = new Gson();
                    // Serialising to JSON and parsing back exposes the fields of the actual
                    // subclass as a map; Gson parses the numbers in it as Double.
                    typedResp = gson.fromJson(gson.toJson(resp), HashMap.class);
                } catch (Throwable e) {}
                try {
                    Map sendMap = new HashMap() {
                        {
                            put("errCode", resp.errCode);
                            put("errStr", resp.errStr);
                            put("transaction", resp.transaction);
                            put("openId", resp.openId);
                            put("type", resp.getType());
                        }
                    };
                    if (typedResp != null) {
                        // Keys the Gson map shares with the base entries, such as errCode, replace
                        // the values put above; "type" stays because getType is a method, not a
                        // field.
                        sendMap.putAll(typedResp);
                    }
                    flutterChannel.invokeMethod("onResp", sendMap);
                } catch (Throwable e) {}
            }
        });
    }

    public void onReq(final BaseReq req) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    flutterChannel.invokeMethod("onReq", new HashMap(){
                        {
                            put("transaction", req.transaction);
                            put("openId", req.openId);
                            put("type", req.getType());
                        }
                    });
                } catch (Throwable e) {}
            }
        });
    }

    private void runOnMain(@NonNull Runnable runnable) {
        // On the main thread the runnable runs at once and in line; from any other thread it is
        // posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Always posts, even when already on the main thread, so the runnable runs no sooner than
     * delayTime milliseconds.
     */
    private void runOnMain(@NonNull Runnable runnable, long delayTime) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, delayTime);
    }

    /**
     * Each value is the string code passed as the error code in result.error.
     */
    enum ErrorCode {
        CODE_SUCCEED("0"),
        CODE_UNEXPECTED_ERROR("1"),
        CODE_PARAM_ERROR("2");

        String value;

        ErrorCode(String value) {
            this.value = value;
        }
    }
}
