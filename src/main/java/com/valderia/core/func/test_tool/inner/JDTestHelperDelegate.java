/*
 * Collects debug logs while the test tool is active and hands them to a bound log service.
 * startCollecting raises the log level, turns on a library's debug output by reflection and
 * registers activity callbacks; each resume with notifications enabled starts and binds
 * LogMonitorService and installs the crash handler. writeLog sends lines through
 * ILogContentInterface, or keeps them in pendingLogs until the connection arrives. Stopping, by a
 * service callback or setCollectState, runs saveLogWithPermission and then finishCollectRemotely,
 * and the service's onFinish callback unbinds and stops it. One shared instance comes from
 * getInstance, and currentActivity is static state shared by all of these paths.
 */
package com.valderia.core.func.test_tool.inner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.valderia.aidl.ILogContentCallback;
import com.valderia.aidl.ILogContentInterface;
import com.valderia.core.R;
import com.valderia.core.config.ApplicationContextHolder;
import com.valderia.core.func.permission.PermissionFactory;
import com.valderia.core.func.permission.PermissionPurposeBean;
import com.valderia.core.func.permission.inteface.IPermRequestCallBackExt;
import com.valderia.core.func.test_tool.JDTestHelper;
import com.valderia.core.func.test_tool.component.LogMonitorService;
import com.valderia.core.func.test_tool.panel.FloatingPanel;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.app.NotificationUtils;
import com.valderia.core.utils.ui.ToastUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import androidx.core.app.NotificationManagerCompat;

/**
 * DESC 调试日志采集功能
 */

public class JDTestHelperDelegate {

  private static final String TAG = "test_tool";
  private ILogContentInterface logService;
  /**
   * Set on connect and cleared on disconnect or in closeService; closeService unbinds only while
   * it is true, since unbinding a connection that is not bound makes Android throw
   * IllegalArgumentException.
   */
  private volatile boolean serviceBound;
  /**
   * Same public Downloads subfolder that LogCollector writes to; getLogDirectory exposes it.
   */
  private final String logDirectory =
      Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
          + File.separator
          + "arerepus";
  private volatile boolean firstLaunch = true;
  /**
   * Starts at STATE_INIT; setCollectState replaces it and saves the log when the value being
   * replaced is STATE_COLLECT_FINISH.
   */
  private volatile int collectState = STATE_INIT;
  private static final int STATE_INIT = -2;
  private static final int STATE_COLLECT_FINISH = 0;
  /**
   * Class names of created activities, one entry per creation, so duplicates are kept. Example: A
   * created twice and destroyed once leaves one A, so currentActivity is not cleared.
   */
  private static final List<String> activityNames = new ArrayList<>();
  /**
   * Set on every resume and cleared only when activityNames becomes empty; stopCollecting and the
   * crash handler take their context from it.
   */
  private static Activity currentActivity;
  /**
   * The default handler that was in place before installCrashHandler; the crash handler passes
   * each crash on to it.
   */
  private Thread.UncaughtExceptionHandler originalExceptionHandler;

  /** 崩溃捕获器 */
  private final Thread.UncaughtExceptionHandler crashHandler =
      new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
          // Pending lines are flushed before the crash marker so the crash appears after
          // everything logged before it.
          LogUtil.e(TAG, "uncaughtException:" + e);
          // 重定向输出
          flushPendingLogs();
          try {
            logService.sendLogContent("\n------begin of crash------\n");
            logService.sendLogContent(stackTraceToString(e));
            // Below Q the service is asked to check permission; on Q and later the service is told
            // to finish at once, using the current activity's application context.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
              logService.checkPermissionWithCrash();
            } else {
              finishCollectRemotely(getCurrentActivity().getApplicationContext());
            }
          } catch (Exception ex) {
            LogUtil.e(TAG, "uncaughtException error:" + ex);
          }
          // Passing the crash on keeps the platform's usual crash handling once the log has been
          // sent.
          if (originalExceptionHandler != null) {
            originalExceptionHandler.uncaughtException(t, e);
          }
        }
      };
  /**
   * True until the first resume with notifications disabled: that one opens the system
   * notification settings, and each later one only shows a toast.
   */
  private boolean notificationPrompted = true;

  private final ServiceConnection serviceConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          serviceBound = true;
          // Assigned on the main thread, where connections are delivered; writeLog and
          // flushPendingLogs queue or wait while it is still null.
          logService = ILogContentInterface.Stub.asInterface(service);
          try {
            // onStopCollectLog stops collecting and shows the loading view, onSuccess and onFail
            // hide it, and onFinish releases the service.
            logService.registerCallback(
                new ILogContentCallback.Stub() {

                  @Override
                  public void onSuccess() {
                    FloatingPanel.hideLoading();
                  }

                  @Override
                  public void onStopCollectLog() {
                    // stopCollecting also starts the save through saveLogWithPermission, and the
                    // loading view stays shown until onSuccess or onFail.
                    stopCollecting();
                    FloatingPanel.showLoading();
                  }

                  @Override
                  public void onFinish() {
                    closeService();
                  }

                  @Override
                  public void onFail(String log) {
                    FloatingPanel.hideLoading();
                  }
                });
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          serviceBound = false;
        }
      };

  /**
   * 强行释放后台服务
   */
  private void closeService() {
    try {
      Log.i(TAG, "release---close service---isBound:" + serviceBound);
      if (serviceBound) {
        ApplicationContextHolder.get()
            .unbindService(serviceConnection);
        serviceBound = false;
      }
      // stopService runs even when the connection was not bound, so a started but unbound service
      // is stopped too.
      ApplicationContextHolder.get()
          .stopService(
              new Intent(ApplicationContextHolder.get(), LogMonitorService.class));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A set, so identical lines are stored once: two untimed "hello" lines queued before the
   * connection become a single "\nhello". Iteration follows insertion order, and the set allows
   * flushing while other threads add.
   */
  private final Set<String> pendingLogs = new CopyOnWriteArraySet<>();
  /**
   * SimpleDateFormat is not thread-safe, so writeLog formats under a lock on this object.
   */
  private final SimpleDateFormat timeFormat =
      new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSS", Locale.getDefault());

  /**
   * The previous default handler is saved so crashHandler can pass each crash on to it. This runs on
   * every resume, so crashHandler itself is never saved as the previous one.
   */
  private void installCrashHandler() {
    // 保存原始异常处理器
    if (Thread.getDefaultUncaughtExceptionHandler() != crashHandler) {
      originalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }
    // 设置新的异常处理器
    Thread.setDefaultUncaughtExceptionHandler(crashHandler);
  }

  private static class InstanceHolder {

    /**
     * Created on the first getInstance call, when the JVM first loads the holder class.
     */
    static JDTestHelperDelegate instance = new JDTestHelperDelegate();
  }

  /**
   * 停止采集日志
   */
  public void stopCollecting() {
    try {
      // Lowers logging to errors only and stops writing logs to file; if the reflective call
      // fails, the error is only logged and the save still runs.
      LogUtil.setLevel(LogUtil.Log_Level_Error);
      LogUtil.setLogInFile(false);
      // 关闭Sdk的日志输出
      Class<?> clazz = Class.forName("com.branelin.BraneLinSDK");
      Method method = clazz.getMethod("showDebugLog", boolean.class);
      method.invoke(null, false);
    } catch (Exception e) {
      e.printStackTrace();
      Log.e(TAG, "stopCollectLogNow---error:" + e);
    }
    Log.i(TAG, "stopCollectLogNow");
    saveLogWithPermission(getCurrentActivity());
  }

  private JDTestHelperDelegate() {
  }

  /**
   * 启动日志采集服务
   *
   * @param context 触发服务
   */
  private void startLogService(final Context context) {
    // Runs on every resume while notifications are enabled, so starting, binding and
    // installCrashHandler repeat each time.
    Intent intent = new Intent(context, LogMonitorService.class);
    // From O on, startForegroundService is used because a plain startService from the background
    // can be refused there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    installCrashHandler();
  }

  /**
   * Null before the first resume and after the last tracked activity is destroyed.
   */
  public static Activity getCurrentActivity() {
    return currentActivity;
  }

  /**
   * 开启日志采集服务<br>
   * 获取上一个活动的类名<br>
   * 获取当前活动页面类名<br>
   */
  public void startCollecting(final Context context) {
    // 切换不静默
    LogUtil.setLevel(LogUtil.Log_Level_Info);
    // The context is cast to Application below, so callers must pass the Application itself, or
    // the cast throws ClassCastException.
    LogUtil.setLogInFile(true);
    // 启动SDK的日志输出
    try {
      Class<?> clazz = Class.forName("com.branelin.BraneLinSDK");
      Method method = clazz.getMethod("showDebugLog", boolean.class);
      method.invoke(null, true);
    } catch (Exception e) {
      e.printStackTrace();
    }
    ((Application) context).registerActivityLifecycleCallbacks(
        new Application.ActivityLifecycleCallbacks() {
          @Override
          public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityNames.add(activity.getClass().getName());
          }

          @Override
          public void onActivityStarted(Activity activity) {
            LogUtil.d(TAG, "JDTestHelper---onActivityStarted:" + activity.getClass().getName());
          }

          @Override
          public void onActivityResumed(Activity activity) {
            currentActivity = activity;
            LogUtil.d(TAG, "JDTestHelper---onActivityResumed:" + activity.getClass().getName());
            // The log service is started only once notifications are enabled.
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
              if (notificationPrompted) {
                notificationPrompted = false;
                NotificationUtils.openSystemNotificationSetting(context);
              } else {
                ToastUtil.center(
                    context.getResources().getString(R.string.mobile_log_handle_open_notification),
                    context);
              }
            } else {
              startLogService(context);
            }
          }

          @Override
          public void onActivityPaused(Activity activity) {
            LogUtil.d(TAG, "JDTestHelper---onActivityPaused:" + activity.getClass().getName());
          }

          @Override
          public void onActivityStopped(Activity activity) {
            LogUtil.d(TAG, "JDTestHelper---onActivityStopped:" + activity.getClass().getName());
          }

          @Override
          public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
          }

          @Override
          public void onActivityDestroyed(Activity activity) {
            LogUtil.d(TAG, "JDTestHelper---onActivityDestroyed:" + activity.getClass().getName());
            activityNames.remove(activity.getClass().getName());
            if (0 == activityNames.size()) {
              currentActivity = null;
            }
          }
        });
  }

  /**
   * 调用远程方法，结束采集，附带执行文件存储
   */
  public void finishCollectRemotely(final Context context) {
    // A RemoteException is shown as a toast; other failures are not caught here.
    try {
      Log.i(TAG, "finishCollectByRemote");
      // 发送结束日志采集信号
      logService.finishCollectLog();
    } catch (RemoteException e) {
      ToastUtil.bottom(
          this.getClass().getName() + "---stopCollectAndExecuteWrite---error:" + e,
          context.getApplicationContext());
    }
  }

  /**
   * 设置当前采集状态
   *
   * @param collectState 定义的采集状态
   */
  public void setCollectState(int collectState) {
    // The check reads the old state before it is overwritten. Example: state 0 and
    // setCollectState(5) saves first and then stores 5.
    if (this.collectState == STATE_COLLECT_FINISH) {
      saveLogWithPermission(getCurrentActivity());
    }
    firstLaunch = false;
    this.collectState = collectState;
  }

  public String getLogDirectory() {
    return logDirectory;
  }

  /**
   * 执行重定向输出，将先前积压的log丢出
   */
  private void flushPendingLogs() {
    // Any failure, including a send error, ends the flush and is shown as a toast, with the
    // remaining lines left queued.
    try {
      // Blocks the calling thread, in steps of one second, until the service connects. On a crash
      // this is the crashing thread. The main thread does not wait, since the connection is
      // delivered on it.
      while (logService == null && Looper.myLooper() != Looper.getMainLooper()){
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // Sends in queue order and then clears, so lines added during the loop may be cleared
      // without being sent.
      for (String line : pendingLogs) {
        logService.sendLogContent(line);
      }
      pendingLogs.clear();
    } catch (Exception e) {
      ToastUtil.bottom(
          this.getClass().getName() + "---executeWrite---error:" + e,
          ApplicationContextHolder.get());
    }
  }

  /**
   * 持有的单例
   */
  public static JDTestHelperDelegate getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * 将日志输出
   *
   * @param log 待输出的日志
   */
  public void writeLog(final String log, boolean withTimeStamp) {
    final String line;

    // Timestamped lines are "\n", the time as yyyy-MM-dd_HH_mm_ss_SSS, ": " and the log; untimed
    // "x" becomes "\nx".
    if (withTimeStamp) {
      String time;
      synchronized (timeFormat) {
        time = timeFormat.format(new Date());
      }
      line = String.format("\n%s: %s", time, log);
    } else {
      line = String.format("\n%s", log);
    }
    // Before the service connects, the line only waits in pendingLogs.
    if (logService == null) {
      pendingLogs.add(line);
      return;
    }
    try {
      // Older queued lines are sent first so the service receives lines in the order they were
      // written.
      for (String previous : pendingLogs) {
        logService.sendLogContent(previous);
      }
      pendingLogs.clear();

      Log.i(TAG, "executeWrite---sendLogContent");
      logService.sendLogContent(line);
    } catch (RemoteException e) {
      // On a RemoteException the toast shows the line that failed, and pendingLogs has already
      // been cleared.
      ToastUtil.bottom(
          this.getClass().getName() + "---executeWrite---error:" + line,
          ApplicationContextHolder.get());
    }
  }

  private void saveLogWithPermission(final Context context) {
    // Above Q the entry is finished with no permission request; on Q and below
    // WRITE_EXTERNAL_STORAGE is requested first.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
      finishCollectRemotely(context.getApplicationContext());
    } else {
      // 请求存储写入权限
      PermissionFactory.create(context, new PermissionPurposeBean[]{
          new PermissionPurposeBean(
              context.getResources().getString(R.string.mobile_permission_for_save_log),
              Manifest.permission.WRITE_EXTERNAL_STORAGE)
      }).askPermission(context, new IPermRequestCallBackExt() {
        @Override
        public void onFinishPermissionAsk() {
          // Runs when the permission request ends, without checking here whether it was granted.
          finishCollectRemotely(context.getApplicationContext());
        }

        @Override
        public void onCancel() {
          // On cancel the save is dropped: a toast explains why, loading is hidden and the panel
          // is shown again.
          ToastUtil.center(
              context.getResources().getString(R.string.mobile_log_handle_no_permission_tip),
              context.getApplicationContext());
          FloatingPanel.hideLoading();
          JDTestHelper.showPanel();
        }
      });
    }
  }

  /**
   * 将日志加入待发送队列
   *
   * @param log 待输出的日志
   */
  private void queueLog(final String log) {
    // Uses the same untimed format as writeLog but only queues; the line goes out on the next
    // connected writeLog or flushPendingLogs.
    final String line;
    line = String.format("\n%s", log);
    pendingLogs.add(line);
  }

  /**
   * 最后把整个异常堆传出去
   *
   * @param e 异常
   * @return 日志样板
   */
  private String stackTraceToString(Throwable e) {

    // printStackTrace writes the full trace, including each cause, into the StringWriter; the
    // finally block closes the writer even if printing throws.
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);

    try {
      e.printStackTrace(pw);
      return sw.toString();
    } finally {
      pw.close();
    }
  }
}
