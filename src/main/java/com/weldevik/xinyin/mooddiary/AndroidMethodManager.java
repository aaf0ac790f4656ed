/*
 * Lets Dart code ask Android to start an activity, start a service, send a broadcast, or show and
 * dismiss the voice call service, all over a Flutter method channel. A single shared instance is
 * set up by init with the hosting activity and engine, and init must run before any call arrives,
 * because the handlers read the application and activity it stores. For each launch request,
 * getIntent builds an Intent from named call arguments. The intent is sent through the activity if
 * it is still alive, or else through the application. Each call is answered with true, or with an
 * error whose code comes from ErrorCode.
 */
package com.weldevik.xinyin.mooddiary;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class AndroidMethodManager {
    private static final String TAG = "AndroidMethodManager";
    private MethodChannel flutterChannel;
    private MethodChannel nativeChannel;
    FlutterEngine mflutterEngine;
    Application application;
    /**
     * Held weakly so this long-lived singleton does not keep the activity reachable; the handlers
     * fall back to the application once it has been cleared.
     */
    WeakReference<Activity> flutterActivity;
    private AndroidMethodManager() {


    }

    /**
     * Holder idiom: the JVM creates the instance once, on the first getInstance call, without
     * explicit locking.
     */
    private static class Instance {
        static final AndroidMethodManager instance = new AndroidMethodManager();
    }
    public static AndroidMethodManager getInstance() {
        return Instance.instance;
    }

    /**
     * Must be called before Dart sends anything on the native channel; a second call overwrites
     * the stored engine, activity and both channels.
     */
    public void init(Activity activity, FlutterEngine flutterEngine) {
        this.mflutterEngine = flutterEngine;
        this.application = activity.getApplication();
        this.flutterActivity = new WeakReference<>(activity);
        // Channel for native-to-Dart calls; no handler is set on it here.
        this.flutterChannel = new MethodChannel(mflutterEngine.getDartExecutor().getBinaryMessenger(), "xingyin/andriod_method_flutter");
        nativeChannel = new MethodChannel(mflutterEngine.getDartExecutor().getBinaryMessenger(), "xingyin/andriod_method_native");
        // Dispatches by method name; any other name gets notImplemented, which Dart sees as a
        // MissingPluginException.
        nativeChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler()  {

            @Override
            public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
                // Logs every incoming call with its raw arguments, at error level.
                Log.e(TAG, "xingyin AndroidMethodManager flutter call " + methodCall.method + methodCall.arguments());
                if (methodCall.method.equals("startActivity")) {
                    startActivity(methodCall, result);
                } else if (methodCall.method.equals("startService")) {
                    startService(methodCall, result);
                } else if (methodCall.method.equals("sendBroadcast")) {
                    sendBroadcast(methodCall, result);
                } else if (methodCall.method.equals("showVoiceCallService")) {
                    showVoiceCallService(methodCall, result);
                } else if (methodCall.method.equals("dismissVoiceCallService")) {
                    dismissVoiceCallService(methodCall, result);
                } else {
                    result.notImplemented();
                }
            }

        });
    }

    /**
     * Returns true once the intent is handed to the system. Any exception, such as
     * ActivityNotFoundException or a NullPointerException when init never ran, is reported as
     * CODE_UNEXPECTED_ERROR with the exception text.
     */
    private void startActivity(MethodCall methodCall, MethodChannel.Result result) {
        try{
            Activity activity = flutterActivity.get();
            ContextWrapper context = activity;
            // A cleared reference gives null, and the short-circuit keeps isFinishing from running
            // on it. Starting an activity from the application context normally needs
            // FLAG_ACTIVITY_NEW_TASK, which the caller must pass in setFlags or addFlags.
            if (context == null || activity.isFinishing() || activity.isDestroyed()) {
                context = this.application;
            }
            context.startActivity(getIntent(methodCall));
            result.success(true);
        } catch (Throwable e) {
            result.error(ErrorCode.CODE_UNEXPECTED_ERROR.value, e.toString(), null);
        }

    }

    /**
     * Same context choice and result handling as startActivity, but the intent goes to
     * startService.
     */
    private void startService(MethodCall methodCall, MethodChannel.Result result) {
        try{
            Activity activity = flutterActivity.get();
            ContextWrapper context = activity;
            if (context == null || activity.isFinishing() || activity.isDestroyed()) {
                context = this.application;
            }
            context.startService(getIntent(methodCall));
            result.success(true);
        } catch (Throwable e) {
            result.error(ErrorCode.CODE_UNEXPECTED_ERROR.value, e.toString(), null);
        }
    }

    /**
     * Same context choice and result handling as startActivity, but the intent is broadcast.
     */
    private void sendBroadcast(MethodCall methodCall, MethodChannel.Result result) {
        try{
            Activity activity = flutterActivity.get();
            ContextWrapper context = activity;
            if (context == null || activity.isFinishing() || activity.isDestroyed()) {
                context = this.application;
            }
            context.sendBroadcast(getIntent(methodCall));
            result.success(true);
        } catch (Throwable e) {
            result.error(ErrorCode.CODE_UNEXPECTED_ERROR.value, e.toString(), null);
        }
    }

    /**
     * Builds an Intent from optional arguments, and each absent argument leaves its intent field
     * unset. Flags must fit in 32 bits: a larger Dart int arrives as Long, and assigning it to
     * Integer throws ClassCastException, which the calling handler reports as an error.
     */
    private Intent getIntent(MethodCall methodCall) {
        Intent intent = new Intent();
        String action = methodCall.argument("action");
        String targetPackageName = methodCall.argument("targetPackageName");
        String uriData = methodCall.argument("uriData");
        String filePathData = methodCall.argument("filePathData");
        String dataType = methodCall.argument("dataType");
        String targetClassName = methodCall.argument("targetClassName");
        Integer setFlags = methodCall.argument("setFlags");
        Integer addFlags = methodCall.argument("addFlags");
        List<String> categories = methodCall.argument("categories");
        Map<String, Object> extras = methodCall.argument("extras");

        // set the action
        if (action != null) {
            intent.setAction(action);
        }

        // set the target package name
        if (targetPackageName != null) {
            // The class name is used only together with a package name; without targetPackageName
            // it is ignored.
            if (targetClassName != null) {
                intent.setComponent(new ComponentName(targetPackageName, targetClassName));
            }
            intent.setPackage(targetPackageName);
        }

        // set the flag
        if (setFlags != null) {
            // setFlags replaces all flags, and addFlags then ORs into the result; for example,
            // setFlags 268435456 plus addFlags 1 gives 268435457. The read-grant flag for files is
            // added further down, so setFlags cannot wipe it.
            intent.setFlags(setFlags);
        }
        if (addFlags != null) {
            intent.addFlags(addFlags);
        }

        // set the data and type
        if (uriData != null) {
            if (dataType != null) {
                intent.setDataAndType(Uri.parse(uriData), dataType);
            } else {
                intent.setData(Uri.parse(uriData));
            }
        }
        if (filePathData != null) {
            File outputImage = new File(filePathData);
            Uri contentUri = null;
            // Above M means API 24 and later, where passing a file: URI to another app throws
            // FileUriExposedException, so a FileProvider content URI with a read grant is used.
            // The authority must match a provider declared in the manifest, or getUriForFile
            // throws IllegalArgumentException and the call fails.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                contentUri = FileProvider.getUriForFile(application, application.getPackageName() + ".xingyin_downloader.provider", outputImage);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Older releases get a plain file URI after getFileUri widens the file's
                // permissions.
                contentUri = getFileUri(outputImage);
            }
            if (dataType != null) {
                intent.setDataAndType(contentUri, dataType);
            } else {
                intent.setData(contentUri);
            }

        }

        // set the category
        if (categories != null && categories.size() > 0) {
            for (int i = 0; i < categories.size(); i++) {
                intent.addCategory(categories.get(i));
            }
        }

        // add data map
        if (extras != null) {
            // Each value goes to the typed putExtra overload for its runtime type. A value of any
            // other type, such as a nested map or null, is skipped and adds no extra.
            for (Map.Entry<String, Object> entry : extras.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Integer) {
                    intent.putExtra(entry.getKey(), (int) value);
                } else if (value instanceof Short) {
                    intent.putExtra(entry.getKey(), (short) value);
                } else if (value instanceof Long) {
                    intent.putExtra(entry.getKey(), (long) value);
                } else if (value instanceof Float) {
                    intent.putExtra(entry.getKey(), (float) value);
                } else if (value instanceof Double) {
                    intent.putExtra(entry.getKey(), (double) value);
                } else if (value instanceof Boolean) {
                    intent.putExtra(entry.getKey(), (boolean) value);
                } else if (value instanceof Byte) {
                    intent.putExtra(entry.getKey(), (byte) value);
                } else if (value instanceof String) {
                    intent.putExtra(entry.getKey(), (String) value);
                } else if (value instanceof List) {
                    if (((List<?>) value).get(0) instanceof Integer) {
                        try{
                            int[] array = new int[((List<?>) value).size()];
                            for(int i = 0; i < array.length; i++) {
                                array[i] = (int) ((List<?>) value).get(i);
                            }
                            intent.putExtra(entry.getKey(), array);
                        } catch (Throwable t) {
                        }
                        
                    } else if (((List<?>) value).get(0) instanceof Short) {
                        try{
                            short[] array = new short[((List<?>) value).size()];
                            for(int i = 0; i < array.length; i++) {
                                array[i] = (short) ((List<?>) value).get(i);
                            }
                            intent.putExtra(entry.getKey(), array);
                        } catch (Throwable t) {
                        }
                    }  else if (((List<?>) value).get(0) instanceof Long) {
                        try{
                            long[] array = new long[((List<?>) value).size()];
                            for(int i = 0; i < array.length; i++) {
                                array[i] = (long) ((List<?>) value).get(i);
                            }
                            intent.putExtra(entry.getKey(), array);
                        } catch (Throwable t) {
                        }
                    }  else if (((List<?>) value).get(0) instanceof Float) {
                        try{
                            float[] array = new float[((List<?>) value).size()];
                            for(int i = 0; i < array.length; i++) {
                                array[i] = (float) ((List<?>) value).get(i);
                            }
                            intent.putExtra(entry.getKey(), array);
                        } catch (Throwable t) {
                        }
                    }  else if (((List<?>) value).get(0) instanceof Double) {
                        try{
                            double[] array = new double[((List<?>) value).size()];
                            for(int i = 0; i < array.length; i++) {
                                array[i] = (double) ((List<?>) value).get(i);
                            }
                            intent.putExtra(entry.getKey(), array);
                        } catch (Throwable t) {
                        }
                    }  else if (((List<?>) value).get(0) instanceof Boolean) {
                        try{
                            boolean[] array = new boolean[((List<?>) value).size()];
                            for(int i = 0; i < array.length; i++) {
                                array[i] = (boolean) ((List<?>) value).get(i);
                            }
                            intent.putExtra(entry.getKey(), array);
                        } catch (Throwable t) {
                        }
                    }  else if (((List<?>) value).get(0) instanceof Byte) {
                        try{
                            byte[] array = new byte[((List<?>) value).size()];
                            for(int i = 0; i < array.length; i++) {
                                array[i] = (byte) ((List<?>) value).get(i);
                            }
                            intent.putExtra(entry.getKey(), array);
                        } catch (Throwable t) {
                        }
                    }  else if (((List<?>) value).get(0) instanceof String) {
                        try{
                            String[] array = new String[((List<?>) value).size()];
                            for(int i = 0; i < array.length; i++) {
                                array[i] = (String) ((List<?>) value).get(i);
                            }
                            intent.putExtra(entry.getKey(), array);
                        } catch (Throwable t) {
                        }
                    }
                }
                // Prints every entry to standard output, including entries skipped above.
                System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue()); 
            }
        }
        return intent;
    }

    /**
     * Gives NotificationHelper the application context before asking it to start the service. The
     * result is true even when the helper had no context and did nothing.
     */
    private void showVoiceCallService(MethodCall methodCall, MethodChannel.Result result) {
        NotificationHelper.getInstance().init(this.application);
        NotificationHelper.getInstance().showVoiceCallService();
        result.success(true);
    }

    /**
     * Sends the cancel request to the service through NotificationHelper, with the same init and
     * result behaviour as showVoiceCallService.
     */
    private void dismissVoiceCallService(MethodCall methodCall, MethodChannel.Result result) {
        NotificationHelper.getInstance().init(this.application);
        NotificationHelper.getInstance().dismissVoiceCallService();
        result.success(true);
    }

    /**
     * Runs chmod 644 so every user can read the file, and waits for it to finish. It then returns
     * a file URI whether or not chmod succeeded, and errors starting or waiting for the process
     * are ignored.
     */
    private static Uri getFileUri(File file) {
        try{
            String[] s ={"chmod",  "644", file.toString()};
            Process process = new ProcessBuilder(s).start();
            process.waitFor();
            process.destroy();
        } catch (IOException | InterruptedException e) {
        }
        return Uri.fromFile(file);
    }

    /**
     * Each string here is passed as the error code of result.error, which Dart receives as the
     * exception code.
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
