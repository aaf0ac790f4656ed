/*
 * Connects Flutter to the Alibaba Cloud OSS SDK over two method channels. Dart calls arriving on
 * "xingyin/ali_native_oss" are dispatched to allocClient, deallocClient or uploadImageFile, and
 * upload progress and results are pushed back to Dart on "xingyin/ali_flutter_oss". Clients built
 * from STS credentials are kept in clientIdCache under a caller-supplied clientId, so allocClient
 * must succeed for an id before uploadImageFile can use it. getClientId and getOssClient validate
 * the arguments and look up the client, and they run their callback only when no error has been
 * reported. init must run before any channel call, because it creates both channels.
 */
package com.weldevik.xinyin.mooddiary;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.weldevik.xinyin.mooddiary.utils.ImageUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AliOssManager {

    private static final String TAG = "AliOssManager";
    private static final String PARAMKEY_CLIENT_ID = "clientId";

    /**
     * Holder idiom: the JVM creates the singleton lazily, when getInstance first touches this
     * nested class, and class initialisation makes that creation happen once.
     */
    private static class Instance {
        static final AliOssManager instance = new AliOssManager();
    }

    private AliOssManager() {
    }

    public static AliOssManager getInstance() {
        return AliOssManager.Instance.instance;
    }

    FlutterEngine mflutterEngine;
    Application application;
    private MethodChannel flutterChannel;
    private MethodChannel nativeChannel;

    /**
     * Maps each clientId to its OSS client. allocClient adds entries, deallocClient removes them
     * and getOssClient reads them. Allocating an id that is already present replaces the earlier
     * client.
     */
    Map<String, OSS> clientIdCache = new HashMap<String, OSS>();


    /**
     * Stores the engine and the Application, creates both channels on the engine's binary
     * messenger and installs the handler for incoming Dart calls. The Application is needed later
     * by allocClient to construct OSSClient.
     */
    public void init(Activity activity, FlutterEngine flutterEngine) {
        mflutterEngine = flutterEngine;
        application = activity.getApplication();

        flutterChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "xingyin/ali_flutter_oss");
        nativeChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "xingyin/ali_native_oss");

        nativeChannel.setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        Log.e(TAG,"xingyin flutter call "+call.method);
                        // Each method name maps to one handler, and any other name is answered
                        // with notImplemented so the Dart side receives a MissingPluginException.
                        if(call.method.equals("allocClient")) {
                            allocClient(call,result);
                        } else if(call.method.equals("deallocClient")) {
                            deallocClient(call,result);
                        } else if(call.method.equals("uploadImageFile")) {
                            uploadImageFile(call,result);
                        } else {
                            result.notImplemented();
                        }
                    }
                }
        );
    }

    /**
     * 创建client
     */
    private void allocClient(MethodCall call, MethodChannel.Result flutterResult) {
        // Runs only if clientId is present. Every one of the five string arguments must pass
        // StringUtil.isNotEmpty, otherwise the call fails with CODE_PARAM_ERROR ("2") and nothing
        // is cached.
        getClientId(call, flutterResult,(clientId -> {
            String accessKeyId = call.argument("accessKeyId");
            String secretKeyId = call.argument("secretKeyId");
            String securityToken = call.argument("securityToken");
            String expiration = call.argument("expiration");
            String endpoint = call.argument("endpoint");
            if(StringUtil.isNotEmpty(accessKeyId) &&
            StringUtil.isNotEmpty(secretKeyId) &&
            StringUtil.isNotEmpty(securityToken) &&
            StringUtil.isNotEmpty(expiration) &&
            StringUtil.isNotEmpty(endpoint)) {
                OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, secretKeyId, securityToken);

                ClientConfiguration conf = new ClientConfiguration();
                // Both timeouts are in milliseconds: 10 * 1000 = 10000 ms, or 10 seconds.
                conf.setConnectionTimeout(10 * 1000); // 连接超时
                conf.setSocketTimeout(10 * 1000); // socket超时
                conf.setMaxConcurrentRequest(5); // 最大并发请求数
                conf.setMaxErrorRetry(2);  // 失败后最大重试次数
                conf.setHttpDnsEnable(false);

                OSSLog.enableLog(); // 开启OSS SDK日志

                OSS oss = new OSSClient(application, endpoint, credentialProvider, conf);
                // The new client is cached before the reply, so an uploadImageFile call that
                // follows the success reply will find it.
                clientIdCache.put(clientId,oss);

                flutterResult.success(clientId);
            } else {
                flutterResult.error(IMCmdErrorCode.CODE_PARAM_ERROR.value,"param contain null ",null);
            }
        }));
    }


    private void deallocClient(MethodCall call, MethodChannel.Result flutterResult) {
        // Replies with success even when no client was cached for the id, because removing an
        // absent key from a HashMap does nothing.
        getClientId(call,flutterResult,clientId -> {
            clientIdCache.remove(clientId);
            flutterResult.success(clientId);
        });
    }


    private void uploadImageFile(MethodCall call, MethodChannel.Result flutterResult) {
        // Runs only when clientId is present and maps to a cached client. The call is answered
        // once, either with an error or with listenId. Progress and the final result arrive later
        // as separate invocations on flutterChannel.
        getOssClient(call, flutterResult,oss -> {
            String listenId = call.argument("listenId");
            String bucketName = call.argument("bucketName");
            String remotePath = call.argument("remotePath");
            String localImagePath = call.argument("localImagePath");
            Integer compressionSize = call.argument("compressionSize");

            String callbackUrl = call.argument("callbackUrl");
            String callbackBody = call.argument("callbackBody");
            Map callbackVars = call.argument("callbackVar");

            // The arguments are checked in order: bucketName, then remotePath, then
            // localImagePath. Only the first one missing is reported, and the method returns
            // before any file access.
            if(StringUtil.isEmpty(bucketName)) {
                flutterResult.error(IMCmdErrorCode.CODE_PARAM_ERROR.value,"miss bucketName",null);
                return;
            }
            if(StringUtil.isEmpty(remotePath)) {
                flutterResult.error(IMCmdErrorCode.CODE_PARAM_ERROR.value,"miss remotePath",null);
                return;
            }
            if(StringUtil.isEmpty(localImagePath)) {
                flutterResult.error(IMCmdErrorCode.CODE_PARAM_ERROR.value,"miss localImagePath",null);
                return;
            }

            // The file is checked for existence before decoding, so a missing file gets its own
            // message, separate from a file that exists but cannot be decoded.
            File file = new File(localImagePath);
            if (!file.exists()) {
                flutterResult.error(IMCmdErrorCode.CODE_PARAM_ERROR.value,"localImagePath not exit",null);
                return;
            }

            // BitmapFactory.decodeFile returns null when the file is not a decodable image, which
            // is reported as a read error.
            Bitmap bm = BitmapFactory.decodeFile(localImagePath);
            if(bm == null ) {
                flutterResult.error(IMCmdErrorCode.CODE_PARAM_ERROR.value,"localImage read error",null);
                return;
            }

            // The decoded bitmap is always re-encoded as JPEG at quality 100, so the uploaded
            // bytes are JPEG whatever the source format was. When compressionSize is given, the
            // bytes returned by ImageUtil.compressImage replace them, but only if that result is
            // non-null.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] data = baos.toByteArray();
            if(compressionSize != null) {
                byte[] compressed = ImageUtil.compressImage(bm,compressionSize);
                if(compressed != null)
                    data = compressed;
            }
            // 构造上传请求
            PutObjectRequest put = new PutObjectRequest(bucketName, remotePath, data);
            // The SDK reports progress off the main thread, so each event is posted to the main
            // looper, where Flutter channel calls must be made. bytesSent is always 0, and
            // totalByteSent carries the cumulative count. For example, halfway through a
            // 300000-byte upload the event carries totalByteSent 150000 and
            // totalBytesExpectedToSend 300000.
            put.setProgressCallback((request, currentSize, totalSize) -> {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            flutterChannel.invokeMethod("onUploadImageFileProgress", new HashMap() {{
                                put("listenId", listenId);
                                put("bytesSent", 0);
                                put("totalByteSent", currentSize);
                                put("totalBytesExpectedToSend", totalSize);
                            }});
                        } catch (Throwable e) {
                            Log.e(TAG,"onUploadImageFileProgress_error",e);
                        }
                    }
                });
            });

            // An OSS server-side callback is attached only when callbackUrl and callbackBody are
            // both non-empty and callbackVar is present. Otherwise the object is uploaded without
            // one.
            if(StringUtil.isNotEmpty(callbackUrl) &&
            StringUtil.isNotEmpty(callbackBody) &&
            callbackVars != null) {
                put.setCallbackParam(new HashMap<String, String>() {{
                    put("callbackUrl", callbackUrl);
                    put("callbackBody", callbackBody);
                }});
                put.setCallbackVars(callbackVars);
            }
            // The upload runs asynchronously inside the SDK. Exactly one of onSuccess or onFailure
            // is expected per request, and each reports "onUploadImageFileResult" tagged with the
            // same listenId.
            oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest,PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult putResult) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                flutterChannel.invokeMethod("onUploadImageFileResult", new HashMap() {{
                                    put("listenId", listenId);
                                    put("isSucceed", true);
                                    put("remotePath", remotePath);
                                    // resultStr carries the body returned by the server callback
                                    // configured above.
                                    put("resultStr",  putResult.getServerCallbackReturnBody());
                                }});
                            } catch (Throwable e) {
                                Log.e(TAG,"onUploadImageFileResult_error",e);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                flutterChannel.invokeMethod("onUploadImageFileResult", new HashMap() {{
                                    put("listenId", listenId);
                                    put("isSucceed", false);
                                    put("remotePath", remotePath);
                                    // serviceException is null when the failure is on the client side (e.g. network)
                                    put("errorCode", serviceException != null ? serviceException.getErrorCode() : null);
                                    // The description prefers the service's raw message, falls
                                    // back to the client exception's message, and is null when
                                    // neither exception is present.
                                    put("errorLocalizedDescription", serviceException != null ? serviceException.getRawMessage()
                                            : (clientException != null ? clientException.getMessage() : null));
                                }});
                            } catch (Throwable throwable) {
                                Log.e(TAG,"onUploadImageFileResult_error",throwable);
                            }
                        }
                    });
                }
            });
            // Replies as soon as the upload is queued, before it finishes. listenId is not
            // validated, so this reply and all later events may carry null.
            flutterResult.success(listenId);
        });
    }

    /**
     * Always posts the work to the main looper, even when the caller is already on the main
     * thread, so the work runs on a later loop iteration.
     */
    void runOnMain(Runnable work) {
        new Handler(Looper.getMainLooper())
                .post(work);
    }


    /**
     * A null or empty clientId is answered with CODE_PARAM_ERROR "miss clientId", and the callback
     * is never invoked. A null callback makes this a check only.
     */
    void getClientId(MethodCall call, MethodChannel.Result flutterResult, AliOssGetClientIdCallback callback) {
        String clientId = call.argument(PARAMKEY_CLIENT_ID);
        if(clientId == null || clientId.length() == 0) {
            flutterResult.error(IMCmdErrorCode.CODE_PARAM_ERROR.value,"miss clientId",null);
            return;
        }

        if(callback != null) {
            callback.onGetClientid(clientId);
        }
    }

    /**
     * Builds on getClientId. An id with no cached client is answered with
     * CODE_CLIENT_NOT_FOUND_ERROR ("3"), naming the id in the message.
     */
    void getOssClient(MethodCall call, MethodChannel.Result flutterResult, AliOssGetClientCallback callback) {
        getClientId(call, flutterResult,(clientId -> {
            OSS client = clientIdCache.get(clientId);
            if(client == null) {
                flutterResult.error(IMCmdErrorCode.CODE_CLIENT_NOT_FOUND_ERROR.value,"miss client with id "+clientId,null);
                return;
            }

            if(callback != null) {
                callback.onGetClient(client);
            }
        }));
    }
    /**
     * Each constant carries the string that is passed as the error code to
     * MethodChannel.Result.error.
     */
    enum IMCmdErrorCode {
        CODE_SUCCEED("0"),
        CODE_UNEXPECTED_ERROR("1"),
        CODE_PARAM_ERROR("2"),
        CODE_CLIENT_NOT_FOUND_ERROR("3"),
        CODE_UPLOAD_ERROR("4"),
        ;

        String value;

        private IMCmdErrorCode(String code) {
            value = code;
        }
    }

}
