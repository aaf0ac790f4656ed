/*
 * Bound service that takes log text from a client through the ILogContentInterface binder, appends
 * it to the LogCollector singleton, and reports back through one registered ILogContentCallback.
 * Collection ends when the client calls finishCollectLog or when a test_tool_grant broadcast
 * arrives. Both paths set collectionStopped, so later text is dropped, and both ask LogCollector
 * to save, with the result forwarded to the callback. A test_tool_stop broadcast only relays
 * onStopCollectLog to the client. LogCollector is initialised in onCreate and released in
 * onDestroy, around the receiver registration.
 */
package com.valderia.core.func.test_tool.component;

import static com.valderia.core.func.test_tool.JDTestHelper.TAG;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.valderia.aidl.ILogContentCallback;
import com.valderia.aidl.ILogContentInterface;
import com.valderia.core.R;
import com.valderia.core.func.test_tool.inner.JDTestHelperDelegate;
import com.valderia.core.func.test_tool.inner.LogCollector;
import com.valderia.core.utils.ui.ToastUtil;

/*======================
 * 日志监控、传递服务
 * ======================*/
public class LogMonitorService extends Service {

    /**
     * Only the most recently registered callback is kept; volatile because binder threads and the
     * main thread both read and write it.
     */
    private volatile ILogContentCallback callback;
    /**
     * Once true it stays true for the life of this instance; writeLog checks it before appending.
     */
    private volatile boolean collectionStopped;
    private final Binder binder = new ILogContentInterface.Stub() {
        @Override
        public void sendLogContent(String logContent) {
            writeLog(logContent);
        }

        @Override
        public String getLogContent() {
            return null;
        }

        @Override
        public void registerCallback(ILogContentCallback logContentCallback) {
            callback = logContentCallback;
        }

        @Override
        public void checkPermissionWithCrash() {
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
            Intent intent = new Intent(LogMonitorService.this, CrashPermissionGrantActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @Override
        public void finishCollectLog() {
            // Removes the foreground notification, then stops collection and saves.
            stopForeground(true);
            stopCollectAndWrite();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            Log.i(TAG, "onReceive---type:" + type);
            // Broadcasts with no type, or with any type other than the two cases below, are
            // ignored.
            if (type == null) {
                return;
            }
            switch (type) {
                case "test_tool_stop":
                    if (callback != null) {
                        try {
                            callback.onStopCollectLog();
                        } catch (RemoteException e) {
                            Log.i(TAG, LogMonitorService.class.getName() + "---onReceive---stop error");
                        }
                    }
                    break;
                case "test_tool_grant":
                    stopCollectAndWrite();
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogCollector.getInstance().init(this);
        Log.i(TAG, LogMonitorService.class.getName() + "---onCreate");
        // Same action that CrashPermissionGrantActivity broadcasts when its permission request
        // finishes.
        IntentFilter filter = new IntentFilter("com.zbm.test_tool.action_finish_receiver");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, LogMonitorService.class.getName() + "---onStartCommand");
        // If the process is killed, the system restarts the service and redelivers the last start
        // intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, LogMonitorService.class.getName() + "---onDestroy");
        LogCollector.getInstance().release();
        unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void stopCollectAndWrite() {
        Log.d(JDTestHelperDelegate.class.getName(), "stopCollectAndExecuteWrite");
        // Set before the save starts, so log text that arrives during the save is not appended.
        collectionStopped = true;

        LogCollector.getInstance().saveLogFile(this, new LogCollector.SaveCallback() {
            @Override
            public void onSuccess() {
                notifySaveSuccess();
            }

            @Override
            public void onError(Exception e) {
                notifySaveFailure(e);
            }

            @Override
            public void onFinish() {
                notifyFinish();
            }
        });
    }

    /**
     * Reached from binder threads through sendLogContent; after collection stops, text is silently
     * dropped.
     */
    public void writeLog(String logContent) {
        if (!collectionStopped) {
            LogCollector.getInstance().appendLog(logContent);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved");
        // Removing the task only reports onFinish; no save is started here.
        notifyFinish();
    }

    private void notifyFinish() {
        if (callback != null) {
            try {
                callback.onFinish();
            } catch (RemoteException e) {
                // A DeadObjectException means the client process is gone, so nobody is notified
                // and no toast is shown; any other remote failure is shown as a toast.
                if (e.getClass().getName().contains("DeadObject")) {
                    return;
                }
                ToastUtil.center("onFinish---remote error:" + e, this);
            }
        }
    }

    private void notifySaveSuccess() {
        ToastUtil.center(getResources().getString(R.string.mobile_log_handle_save_succ_title), this);
        if (callback != null) {
            try {
                callback.onSuccess();
            } catch (RemoteException e) {
                if (e.getClass().getName().contains("DeadObject")) {
                    return;
                }
                ToastUtil.center("onSuccess---remote error:" + e, this);
            }
        }
    }

    private void notifySaveFailure(final Exception e) {
        ToastUtil.center(getResources().getString(R.string.mobile_log_handle_save_fail_title), this);
        if (callback != null) {
            try {
                callback.onFail(e.toString());
            } catch (RemoteException e1) {
                if (e1.getClass().getName().contains("DeadObject")) {
                    return;
                }
                ToastUtil.center("onFail---remote error:" + e1, this);
            }
        }
    }
}
