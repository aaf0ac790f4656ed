/*
 * Runs an install-attribution handshake as a process-wide singleton. start(Context, callback)
 * stores the context and callback and may ask once for phone-state access; start() then builds a
 * device-description JSON and the common request params. start() next calls an init endpoint,
 * choosing the "active" variant when an earlier attribution result is cached in preferences. A
 * successful init returns a secret that is remapped and MD5-hashed into the AES key, after which
 * WebActivity is opened. requestAttribute, reached through landReadInfoBranelinSDKCallback or its
 * own retry, adds fingerprint and clipboard data, encrypts the JSON with that key, and stores and
 * reports the decrypted answer; HTTP and transport failures schedule background retries whose
 * delays double up to 32 seconds.
 */
package com.valderia.core.func.attribute;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.valderia.core.config.SDKConfigManager;
import com.valderia.core.config.info.BranelinCoreCallback;
import com.valderia.core.config.info.BranelinCoreError;
import com.valderia.core.func.analysis.JMData;
import com.valderia.core.func.permission.PermissionFactory;
import com.valderia.core.func.permission.PermissionPurposeBean;
import com.valderia.core.func.permission.inteface.IPermRequestCallBack;
import com.valderia.core.network.CoreUrlManager;
import com.valderia.core.network.SDKRetrofitHelper;
import com.valderia.core.network.SDKServerResponse;
import retrofit2.Call;
import retrofit2.Response;
import com.valderia.core.network.routers.AttributeInitActiveRequest;
import com.valderia.core.network.routers.AttributeInitRequest;
import com.valderia.core.network.routers.AttributeRequest;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.app.ResourceUtil;
import com.valderia.core.utils.app.ThreadUtil;
import com.valderia.core.utils.device.DeviceInfoUtil;
import com.valderia.core.utils.device.FingerInfo;
import com.valderia.core.utils.device.Puid;
import com.valderia.core.utils.encrypt.AESencryptUtil;
import com.valderia.core.utils.io.PreferencesUtil;
import com.valderia.core.utils.text.StringUtil;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

/**
 * All flow state lives in instance fields of one shared object, so a second start overwrites the
 * context, callback, payload and key used by requests still in flight.
 */
public class SEAttributeSDK {

    /**
     * Created lazily by getInstance; the private constructor leaves no other way to obtain the
     * object.
     */
    private static SEAttributeSDK instance;
    /**
     * Weak so the singleton does not keep the caller's Context alive; every use calls get() again,
     * so a collected context yields null at that point.
     */
    private WeakReference<Context> contextRef;
    /**
     * Plain attribution payload built by start() and extended in place by requestAttribute before
     * it is encrypted.
     */
    private JSONObject attributeJson;
    /**
     * Holds the server secret from init, then the derived key: digits remapped by
     * encodeDigitsToLetters and hashed by md5Hex to 32 uppercase hex characters; requestAttribute
     * encrypts and decrypts with it.
     */
    private String secret;
    /**
     * Common request parameters (os, pn, puid), rebuilt by start() and passed to every endpoint
     * call.
     */
    private Map<String, String> params;
    private FingerInfo fingerInfo;
    /**
     * Resolved in start(); sent as adTag in the payload and added to the success analytics event.
     */
    private String distributor;
    /**
     * Exponent for init retry delays; retryInit and retryInitActive share it, and nothing resets
     * it after a success.
     */
    private int initRetryCount;
    /**
     * Exponent for attribute retry delays, counted apart from the init counter.
     */
    private int attributeRetryCount;
    private BranelinCoreCallback<String> callback;
    private boolean enableImei;
    private String imei;
    /**
     * Preferences key of the last decrypted attribution result; its presence steers start() to the
     * active init path.
     */
    private final String responseDataKey = "response_data";
    private final String attributeTag = "attribute";
    /**
     * Sent as the lazy field of every attribute payload; stays 1 unless setLazy changes it.
     */
    private int lazy = 1;
    /**
     * Preferences flag, read with default true, cleared once the phone-state prompt finishes so
     * later starts skip the prompt.
     */
    private final String  attPermissionFirstKey="att_permission_first";

    /**
     * Entry to the attribute request: a DeviceFingerprint delivered here becomes the fp block;
     * failure is ignored, so no attribute request follows it.
     */
    public BranelinCoreCallback<DeviceFingerprint> landReadInfoBranelinSDKCallback = new BranelinCoreCallback<DeviceFingerprint>() {
        @Override
        public void success(DeviceFingerprint deviceInfo) {
            requestAttribute(deviceInfo);
        }

        @Override
        public void failure(BranelinCoreError error) {
        }
    };

    private SEAttributeSDK() {
    }

    /**
     * Creates the instance on first call, checking again inside the class lock so two racing first
     * calls do not both construct one.
     */
    public static SEAttributeSDK getInstance() {
        if (instance == null) {
            synchronized (SEAttributeSDK.class) {
                if (instance == null) {
                    instance = new SEAttributeSDK();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the cached decrypted response written by requestAttribute, as PreferencesUtil
     * reports it for that key.
     */
    public String getResponseStr(Context context){
        return PreferencesUtil.getString(context, responseDataKey);
    }

    /**
     * Only consulted by start(Context, callback) to decide on the phone-state prompt; start()
     * reads the IMEI from FingerInfo either way.
     */
    public void setEnableImei(boolean enableImei){
        this.enableImei = enableImei;
    }

    public void setLazy(int lazy) {
        this.lazy = lazy;
    }

    /**
     * Must run before the no-argument start(), which relies on contextRef and fingerInfo set here.
     * The prompt appears only when IMEI is enabled, the first-time flag is still set, the device
     * is below Android 10 (API 29) and READ_PHONE_STATE is missing; in all cases the flow then
     * goes on to start(), granted or not.
     */
    public void start(final Context context, BranelinCoreCallback<String> callback) {

        // Both are required: the context seeds contextRef and FingerInfo, and the callback
        // receives every reported outcome; a null here returns before any state changes.
        if (context==null||callback == null) {
            LogUtil.e(attributeTag,"start context is null or callback is null");
            return;
        }
        contextRef =  new WeakReference<>(context);
        this.callback = callback;
        fingerInfo = FingerInfo.getFinger(context);
        boolean attributePermissionFirst = PreferencesUtil.getBoolean(context, attPermissionFirstKey, true);
        boolean readPhoneStatePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        if(enableImei&&attributePermissionFirst&&Build.VERSION.SDK_INT<Build.VERSION_CODES.Q&&!readPhoneStatePermission){
            PermissionFactory.create(context, new PermissionPurposeBean[]{new PermissionPurposeBean(
                    ResourceUtil.getResourceString(context, "mobile_permission_read_phone_title"), Manifest.permission.READ_PHONE_STATE)
            }).askPermission(context, new IPermRequestCallBack() {
                @Override
                public void onFinishPermissionAsk() {
                    LogUtil.i(attributeTag,"onFinishPermissionAsk");
                    // Cleared before continuing, so a later start skips the prompt even when the
                    // user denied access.
                    PreferencesUtil.putBoolean(context,attPermissionFirstKey,false);
                    start();
                }
            });
        }else{
            start();
        }
    }

    /**
     * Waits 2^initRetryCount seconds on a background thread, then re-sends the active init. The
     * counter is clamped to 5 before the delay is computed, so delays run 1, 2, 4, 8, 16 and then
     * stay at 32 seconds; it is raised only after the new request has been issued.
     */
    private void retryInitActive() {
        if (initRetryCount >= 5) {
            initRetryCount = 5;
        }
        long retryAfterTime = (long) Math.pow(2, initRetryCount);

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // retryAfterTime is a long, so the product is computed in long; a count of 3
                    // sleeps 8000 ms.
                    Thread.sleep(1000 * retryAfterTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                requestInitActive();
                initRetryCount++;
            }
        });

    }

    /**
     * Same backoff as retryInitActive but re-sends the first-install init; it reads and bumps the
     * same initRetryCount, so retries from either path lengthen the other's delay.
     */
    private void retryInit() {
        if (initRetryCount >= 5) {
            initRetryCount = 5;
        }
        long retryAfterTime = (long) Math.pow(2, initRetryCount);

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000 * retryAfterTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                requestInit();
                initRetryCount++;
            }
        });
    }

    /**
     * Init for a device that already has a cached attribution result. Every outcome other than a
     * usable secret reports that cached result through callback.success instead of an error; only
     * HTTP errors and transport failures schedule retryInitActive, while a non-success state
     * inside a 2xx reply is not retried.
     */
    private void requestInitActive() {
        LogUtil.i(attributeTag,"initActive request");
        final AttributeInitActiveRequest initRequest = CoreUrlManager.getAttribute().create(AttributeInitActiveRequest.class);
        SDKRetrofitHelper.getInstance().retryEnqueue(initRequest.init(params),new SDKRetrofitHelper.RetryCallback<SDKServerResponse>() {
            @Override
            public void onResponse(Call<SDKServerResponse> call, Response<SDKServerResponse> response) {
                if(response.isSuccessful()){
                    // A 2xx reply still carries an application state; only a succeed state leads
                    // to reading the secret.
                    if (SDKRetrofitHelper.isSucceedState(response.body().getState())) {
                        LogUtil.i(attributeTag,"initActive repose is 0");
                        try {
                            // getData() must be a JSON object string with a secret field; bad JSON
                            // or a missing field leaves secret null, which the blank check below
                            // sends to the cached-result branch.
                            JSONObject bodyJson = new JSONObject(response.body().getData());
                            secret = bodyJson.getString("secret");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            secret = null;
                        }
                        if (!StringUtil.isBlank(secret)) {
                            // derive the AES key from the server secret
                            secret = encodeDigitsToLetters(secret);
                            secret = md5Hex(secret);
                            // With a valid key, this flow does not call requestAttribute directly.
                            // In this class, requestAttribute is reached only through
                            // landReadInfoBranelinSDKCallback or retryAttribute.
                            openWebActivity();
                        }else {
                            if (callback != null) {
                                callback.success(PreferencesUtil.getString(contextRef.get(), responseDataKey));
                            }
                        }
                    } else {
                        LogUtil.i(attributeTag,"initActive repose is not 0");
                        try {
                            // Reading the state is guarded; if it throws, the analytics event is
                            // skipped but the cached result is still reported below.
                            final int initCode = response.body().getState().getCode();
                            final String initMsg = response.body().getState().getMsg();
                            JMData.onEvent("attributeDataFailure", new HashMap<String, Object>(){
                                {
                                    put("code", initCode);
                                    put("errorMsg", initMsg);
                                }
                            });
                        } catch (Exception e) {
                        }

                        if (callback != null) {
                            callback.success(PreferencesUtil.getString(contextRef.get(), responseDataKey));
                        }

                    }
                }else {
                    LogUtil.e(attributeTag,"initActive responseCode is not 200:" + response.body());
                    int code  = response.code();
                    String bodyStr;
                    // A non-2xx Response may carry no parsed body, so a null body becomes an empty
                    // message rather than a NullPointerException.
                    if (response.body() == null) {
                        bodyStr = "";
                    } else {
                        bodyStr = response.body().toString();
                    }
                    final String msg = bodyStr;
                    JMData.onEvent("attributeDataFailure", new HashMap<String, Object>(){
                        {
                            put("code", code);
                            put("errorMsg", msg);
                        }
                    });

                    // The cached result is reported at once, and the retry below may later run the
                    // whole init again, possibly reaching WebActivity.
                    if (callback != null) {
                        callback.success(PreferencesUtil.getString(contextRef.get(), responseDataKey));
                    }
                    retryInitActive();
                }
            }

            @Override
            public void onFailure(Call<SDKServerResponse> call, Throwable t) {
                LogUtil.e(attributeTag,"init response onFailure:" + t);
                final String msg = t.toString();

                JMData.onEvent("attributeDataFailure", new HashMap<String, Object>(){
                    {
                        // 100010 is the fixed code this class uses whenever no HTTP response
                        // arrived at all.
                        put("code", 100010);
                        put("errorMsg", msg);
                    }
                });
                if (callback != null) {
                    callback.success(PreferencesUtil.getString(contextRef.get(), responseDataKey));
                }
                retryInitActive();

            }

            @Override
            public long onRetryDelay(int retryCount) {
                long delayInMillis = 2000;
                return delayInMillis;
            }

            @Override
            public void onRetryFailure(Call<SDKServerResponse> call, Throwable t, int retryCount) {

            }
        }, 0);
    }

    /**
     * Backoff for the attribute call on the same 1 to 32 second schedule, counted in
     * attributeRetryCount; the same DeviceFingerprint is sent again and re-added to the shared
     * payload.
     */
    private void retryAttribute(DeviceFingerprint deviceInfo) {
        if (attributeRetryCount >= 5) {
            attributeRetryCount = 5;
        }
        long retryAfterTime = (long) Math.pow(2, attributeRetryCount);
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000 * retryAfterTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                requestAttribute(deviceInfo);
                attributeRetryCount++;
            }
        });
    }

    /**
     * First-install init, used when no attribution result is cached. Unlike requestInitActive it
     * reports problems through callback.failure: a blank or missing secret gives domain code 0, a
     * non-success state passes the server code and message, HTTP errors pass the status code, and
     * transport failures use 100010 in the client domain; only the last two schedule retryInit.
     */
    private void requestInit() {
        LogUtil.i(attributeTag,"init request");

        final AttributeInitRequest initRequest = CoreUrlManager.getAttribute().create(AttributeInitRequest.class);
        SDKRetrofitHelper.getInstance().retryEnqueue(initRequest.init(params),new SDKRetrofitHelper.RetryCallback<SDKServerResponse>() {
            @Override
            public void onResponse(Call<SDKServerResponse> call, Response<SDKServerResponse> response) {
                if(response.isSuccessful()){
                    if (SDKRetrofitHelper.isSucceedState(response.body().getState())) {
                        LogUtil.i(attributeTag,"init repose is 0");
                        try {
                            JSONObject bodyJson = new JSONObject(response.body().getData());
                            secret = bodyJson.getString("secret");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            secret = null;
                        }
                        if (!StringUtil.isBlank(secret)) {

                            // Same key derivation as the active path: a secret "12" becomes "bc",
                            // whose MD5 is then written as 32 uppercase hex characters.
                            secret = encodeDigitsToLetters(secret);
                            secret = md5Hex(secret);
                            openWebActivity();
                        }else {
                            if (callback != null) {
                                callback.failure( BranelinCoreError.newBuilder("BranelinErrorDomainServer").setDomainMessage("secret is error").setDomainCode(0).build());

                            }

                        }
                    } else {
                        LogUtil.i(attributeTag,"init repose is not 0");
                        try {
                            final int initCode = response.body().getState().getCode();
                            final String initMsg = response.body().getState().getMsg();
                            JMData.onEvent("attributeDataFailure", new HashMap<String, Object>(){
                                {
                                    put("code", initCode);
                                    put("errorMsg", initMsg);
                                }
                            });
                            if (callback != null) {
                                callback.failure( BranelinCoreError.newBuilder("BranelinErrorDomainServer").setDomainCode(initCode).setDomainMessage(initMsg).build());
                            }
                        } catch (Exception e) {
                            if (callback != null) {
                                // -1 marks a state that could not be read, with the exception text
                                // as its message.
                                callback.failure( BranelinCoreError.newBuilder("BranelinErrorDomainServer").setDomainCode(-1).setDomainMessage(e.toString()).build());

                            }
                        }

                    }
                }else {
                    LogUtil.e(attributeTag,"init responseCode is not 200:" + response.body());
                    int code  = response.code();
                    String bodyStr;
                    if (response.body() == null) {
                        bodyStr = "";
                    } else {
                        bodyStr = response.body().toString();
                    }
                    final String msg = bodyStr;
                    JMData.onEvent("attributeDataFailure", new HashMap<String, Object>(){
                        {
                            put("code", code);
                            put("errorMsg", msg);
                        }
                    });

                    if (callback != null) {
                        callback.failure(BranelinCoreError.newBuilder("BranelinErrorDomainServer").setDomainMessage("AttInitResponseFail").setDomainCode(code).build());
                    }
                    retryInit();
                }
            }

            @Override
            public void onFailure(Call<SDKServerResponse> call, Throwable t) {

                LogUtil.e(attributeTag,"init response onFailure:" + t);
                final String msg = t.toString();
                JMData.onEvent("attributeDataFailure", new HashMap<String, Object>(){
                    {
                        put("code", 100010);
                        put("errorMsg", msg);
                    }
                });
                if (callback != null) {
                    callback.failure(BranelinCoreError.newBuilder("BranelinErrorDomainClient").setDomainMessage("AttInitResponseFail").setDomainCode(100010).build());
                }

                retryInit();

            }

            @Override
            public long onRetryDelay(int retryCount) {
                long delayInMillis = 2000;
                return delayInMillis;
            }

            @Override
            public void onRetryFailure(Call<SDKServerResponse> call, Throwable t, int retryCount) {
            }
        }, 0);
    }

    /**
     * Hex-encodes the 16-byte MD5 of code's bytes, taken in the platform default charset, as 32
     * uppercase characters, two per byte with the high nibble first; any exception is printed and
     * null is returned instead.
     */
    private String md5Hex(String code) {
        char hexDigits[] = {'0', '1', '2', '3', '4',
                '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F'};

        String resultString = null;
        try {
            byte[] bytes = code.getBytes();
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(bytes);

            byte digest[] = md.digest();

            char[] str = new char[16 * 2];

            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte b = digest[i];
                // b is sign-extended to int before the shift, and >>> binds tighter than &, so
                // the mask keeps only the high nibble. Example: byte 0xAB (-85) becomes
                // 0xFFFFFFAB, >>> 4 gives 0x0FFFFFFA, and & 0xf gives 0xA, so 'A' is written.
                str[k++] = hexDigits[b >>> 4 & 0xf];
                // Low nibble: 0xAB & 0xf gives 0xB, so 'B' follows the 'A' written on the line
                // above.
                str[k++] = hexDigits[b & 0xf];
            }
            resultString = new String(str);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultString;

    }

    /**
     * Sends the encrypted attribution payload. It mutates the shared attributeJson, so it needs
     * start() to have built that object and params, and needs secret to hold the derived key.
     * Fingerprint and clipboard values are overwritten on each call, but a clipboard value from an
     * earlier call stays when the current clipboard lacks one.
     */
    private void requestAttribute(DeviceFingerprint deviceInfo) {
        JSONObject requestJson = new JSONObject();

        try {
            // Re-put on every send, so a setLazy call made after start() is seen by later
            // requests.
            attributeJson.put("lazy", lazy);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A null fingerprint leaves any fp block from an earlier call in place.
        if (deviceInfo != null) {
            try {
                // Each DeviceFingerprint value goes under a two-letter key inside the nested fp
                // object.
                JSONObject fingerJson = new JSONObject();
                fingerJson.put("ca", deviceInfo.getCarrier());
                fingerJson.put("wg", deviceInfo.getWifiMac());
                fingerJson.put("pi", deviceInfo.getPhoneId());
                fingerJson.put("ao", deviceInfo.getAndroidId());
                fingerJson.put("se", deviceInfo.getSerial());
                fingerJson.put("ft", deviceInfo.getFeatures());

                attributeJson.put("fp", fingerJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        String clipboardStr = readClipboard(contextRef.get());
        LogUtil.i(attributeTag,"clipboardStr:" + clipboardStr);
        // Only text with the wt_content: prefix is forwarded. split(":") drops trailing empty
        // parts, so "wt_content:abc:def" sends "abc", while a bare "wt_content:" yields one part
        // and nothing is added.
        if (clipboardStr.startsWith("wt_content:")) {
            String[] strs = clipboardStr.split(":");
            if (strs.length >= 2) {
                try {
                    attributeJson.put("clipboard", strs[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        LogUtil.i(attributeTag,"attributeJson:" + attributeJson);

        try {
            // If encryption throws, requestJson stays empty and "{}" is sent; a blank result is
            // sent as an empty encrypt_data.
            String encryptData = AESencryptUtil.EncryptP7(attributeJson.toString(), secret);
            requestJson.put("encrypt_data", StringUtil.isBlank(encryptData) ? "" : encryptData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.i(attributeTag,"attribute request");
        final AttributeRequest attributeRequest = CoreUrlManager.getAttribute().create(AttributeRequest.class);

        SDKRetrofitHelper.getInstance().retryEnqueue(attributeRequest.attribute(params, requestJson.toString()),new SDKRetrofitHelper.RetryCallback<SDKServerResponse>() {
            @Override
            public void onResponse(Call<SDKServerResponse> call, Response<SDKServerResponse> response) {
                if(response.isSuccessful()){
                    // On success the decrypted text is cached before anyone is notified, so
                    // getResponseStr and the next start() see it; the analytics map is built from
                    // its fields plus distributor.
                    if (SDKRetrofitHelper.isSucceedState(response.body().getState())) {
                        LogUtil.i(attributeTag,"attribute repose is 0");
                        // quotes are stripped from the payload before decrypting
                        String decryptData = AESencryptUtil.DecryptP7(response.body().getData().replace("\"",""), secret);
                        PreferencesUtil.putString(contextRef.get(), responseDataKey, decryptData);
                        Map<String, Object> successMap = StringUtil.jsonToMap(decryptData);
                        successMap.put("distributor", distributor);
                        JMData.onEvent("attributeDataSuccess", successMap);
                        if (callback != null) {
                            callback.success(decryptData);
                        }
                    } else {
                        try {
                            // Mirrors requestInit: a non-success state passes the server code and
                            // message, and a failure to read them reports -1; neither case
                            // retries.
                            LogUtil.i(attributeTag,"attribute repose is not 0");
                            final int attCode = response.body().getState().getCode();
                            final String attMsg = response.body().getState().getMsg();
                            JMData.onEvent("attributeDataFailure", new HashMap<String, Object>(){
                                {
                                    put("code", attCode);
                                    put("errorMsg", attMsg);
                                }
                            });
                            if (callback != null) {
                                callback.failure( BranelinCoreError.newBuilder("BranelinErrorDomainServer").setDomainCode(attCode).setDomainMessage(attMsg).build());
                            }
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.failure( BranelinCoreError.newBuilder("BranelinErrorDomainServer").setDomainCode(-1).setDomainMessage(e.toString()).build());

                            }
                        }
                    }
                }else {
                    LogUtil.e(attributeTag,"attribute responseCode is not 200:" + response.body());
                    int code  = response.code();
                    String bodyStr;
                    if (response.body() == null) {
                        bodyStr = "";
                    } else {
                        bodyStr = response.body().toString();
                    }
                    final String msg = bodyStr;
                    JMData.onEvent("attributeDataFailure", new HashMap<String, Object>(){
                        {
                            put("code", code);
                            put("errorMsg", msg);
                        }
                    });
                    // Reported with code 100009 and the HTTP status as domain code, after which
                    // the request is retried with backoff.
                    if (callback != null) {
                        callback.failure(BranelinCoreError.newBuilder(100009).setClientMessage("AttInitResponseFail").setDomainCode(code).setDomainMessage(bodyStr).setErrorDomain("BranelinErrorDomainServer").build());
                    }
                    retryAttribute(deviceInfo);
                }
            }

            @Override
            public void onFailure(Call<SDKServerResponse> call, Throwable t) {

                LogUtil.e(attributeTag,"attribute response onFailure:" + t);
                final String msg = t.toString();
                JMData.onEvent("attributeDataFailure", new HashMap<String, Object>(){
                    {
                        put("code", 100010);
                        put("errorMsg", msg);
                    }
                });
                if (callback != null) {
                    // Transport failures carry the Throwable itself with code 100010 and are
                    // retried like HTTP errors.
                    callback.failure(BranelinCoreError.newBuilder(100010).setClientMessage("AttInitResponseFail").setErrorDomain("BranelinErrorDomainServer").setException(t).build());
                }
                retryAttribute(deviceInfo);
            }

            @Override
            public long onRetryDelay(int retryCount) {
                long delayInMillis = 2000;
                return delayInMillis;
            }

            @Override
            public void onRetryFailure(Call<SDKServerResponse> call, Throwable t, int retryCount) {
            }
        }, 0);

    }

    /**
     * Builds params and the base payload from FingerInfo and the stored context, then picks the
     * init path. It needs start(Context, callback) to have run first, and each call replaces
     * attributeJson and params with fresh objects.
     */
    public void start() {
        attributeJson = new JSONObject();
        params = new HashMap<>();
        String selfpn = fingerInfo.getSelfpn();
        String puid = Puid.getPuid(contextRef.get());
        String model = fingerInfo.getModel();
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // ZONE_OFFSET is the raw offset in milliseconds without daylight saving; dividing by 1000
        // gives seconds, so UTC+8 is sent as "28800" and UTC-5 as "-18000".
        int timeZoneInt = calendar.get(Calendar.ZONE_OFFSET);
        String timeZone = String.valueOf(timeZoneInt / 1000);
        String os_release = fingerInfo.getOs_release();
        String lang = fingerInfo.getLang();
        String manufacturer = fingerInfo.getManufacturer();
        String android_id = fingerInfo.getAndroid_id(contextRef.get());
        String mac = fingerInfo.getMacAddress();
        SDKConfigManager sdkConfigManager = SDKConfigManager.getInstance();
        distributor = sdkConfigManager.getFinalDistributor(contextRef.get());
        String userAgent = DeviceInfoUtil.getUserAgent(contextRef.get());
        imei = fingerInfo.getImei(contextRef.get());
        // Blank values are stored as empty strings, so every key is always present in params and
        // in the payload.
        params.put("os", "android");
        params.put("pn", StringUtil.isBlank(selfpn) ? "" : selfpn);
        params.put("puid", StringUtil.isBlank(puid) ? "" : puid);
        try {
            attributeJson.put("model", StringUtil.isBlank(model) ? "" : model);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            attributeJson.put("timeZone", StringUtil.isBlank(timeZone) ? "" : timeZone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            attributeJson.put("systemVersion", StringUtil.isBlank(os_release) ? "" : os_release);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            attributeJson.put("language", StringUtil.isBlank(lang) ? "" : lang);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            attributeJson.put("machine", StringUtil.isBlank(manufacturer) ? "" : manufacturer);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            attributeJson.put("android_id", StringUtil.isBlank(android_id) ? "" : android_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            attributeJson.put("mac", StringUtil.isBlank(mac) ? "" : mac);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            attributeJson.put("event", "install");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            attributeJson.put("adTag", StringUtil.isBlank(distributor) ? "" : distributor);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            attributeJson.put("userAgent", StringUtil.isBlank(userAgent) ? "" : userAgent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            attributeJson.put("core_versionName", "1.2.7");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            attributeJson.put("imei", StringUtil.isBlank(imei) ? "" : imei);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            attributeJson.put("oaid", StringUtil.isBlank(fingerInfo.getOAId()) ? "" : fingerInfo.getOAId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A cached result sets noChange to 1 and takes the active init path, which falls back to
        // that cache on errors; otherwise noChange is 0 and the first-install init runs.
        String responseStr = PreferencesUtil.getString(contextRef.get(), responseDataKey);

        if (responseStr != null) {
            try {
                attributeJson.put("noChange", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            requestInitActive();
        } else {
            try {
                attributeJson.put("noChange", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            requestInit();
        }

    }


    /**
     * Returns the text of the primary clip's first item, or an empty string when there is no
     * clipboard service, no clip or no text, so callers can use startsWith without a null check.
     */
    private String readClipboard(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) {
            return "";
        }
        ClipData clipData = cm.getPrimaryClip();
        ClipData.Item item = clipData.getItemAt(0);
        CharSequence text = item.getText();
        if (text != null) {
            return text.toString();
        }
        return "";
    }

    private void openWebActivity() {
        Intent intent = new Intent(contextRef.get(), WebActivity.class);
        // NEW_TASK is required because contextRef may hold a non-Activity context, and
        // startActivity from such a context needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contextRef.get().startActivity(intent);
    }


    /**
     * Maps each digit 0-9 to a-j and replaces any other character with its decimal char code, so
     * "a1-" becomes "97b45". The result feeds md5Hex to form the AES key.
     */
    private String encodeDigitsToLetters(String s) {
        StringBuffer sb = new StringBuffer();
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '0') {
                sb.append("a");
            } else if (chars[i] == '1') {
                sb.append("b");
            } else if (chars[i] == '2') {
                sb.append("c");
            } else if (chars[i] == '3') {
                sb.append("d");
            } else if (chars[i] == '4') {
                sb.append("e");
            } else if (chars[i] == '5') {
                sb.append("f");
            } else if (chars[i] == '6') {
                sb.append("g");
            } else if (chars[i] == '7') {
                sb.append("h");
            } else if (chars[i] == '8') {
                sb.append("i");
            } else if (chars[i] == '9') {
                sb.append("j");
            } else {
                sb.append((int) chars[i]);
            }
        }
        return sb.toString();
    }

}
