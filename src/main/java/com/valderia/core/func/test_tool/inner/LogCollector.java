/*
 * Encrypts collected log text, writes it to a file in public Downloads and uploads it to OSS.
 * init, given the running Service, creates a one-thread executor, empty buffers and a base file
 * name from Puid and the time, and puts the service in the foreground with a notification whose
 * stop button broadcasts FINISH_ACTION with type STOP_ACTION. appendLog queues lines; saveLogFile
 * drains them and, on the executor, encrypts, writes through MediaStore on Q and later or through
 * a FileWriter below Q, uploads, deletes the folder and reports through SaveCallback. release
 * shuts the executor and drops the buffers, so init must run again before further use.
 */
package com.valderia.core.func.test_tool.inner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.valderia.core.R;
import com.valderia.core.config.SDKConfigManager;
import com.valderia.core.func.test_tool.component.LogMonitorService;
import com.valderia.core.utils.device.Puid;
import com.valderia.core.utils.encrypt.AESencryptUtil;
import com.valderia.core.utils.io.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.app.NotificationCompat;

/**
 * DESC 日志文件的写入与上传<br>
 */

public class LogCollector {

  private static final String TAG = "test_tool";
  /**
   * Action and extras of the notification's stop broadcast: FINISH_ACTION carries EXTRA_TYPE set
   * to STOP_ACTION.
   */
  public static final String FINISH_ACTION = "com.zbm.test_tool.action_finish_receiver";
  public static final String STOP_ACTION = "test_tool_stop";
  public static final String GRANT_ACTION = "test_tool_grant";

  public static final String EXTRA_TYPE = "type";
  /**
   * Where uploadToOss sends a log: the STS servers of the two regions, and the OSS endpoint, whose
   * "{region}" names the region. A run can point them elsewhere.
   */
  public static String STS_SERVER_HK = "https://sts-hk.example";
  public static String STS_SERVER_HZ = "https://sts-hz.example";
  public static String OSS_ENDPOINT = "https://oss-cn-{region}.aliyuncs.com";
  /**
   * 持有的单例
   */
  public static LogCollector getInstance() {
    return InstanceHolder.instance;
  }

  public interface SaveCallback {

    void onSuccess();

    void onFinish();

    void onError(Exception e);
  }

  /**
   * One thread, so saves run one at a time in submission order and never write the same file
   * together.
   */
  private ExecutorService writeExecutor;

  /**
   * Created on the first save after init, and again after a save that uploaded and removed its
   * file. A save whose upload failed keeps it, so the next save appends to the same entry.
   */
  private volatile Uri savedUri;
  /**
   * Copy-on-write, so appendLog can add lines while saveLogFile iterates over a snapshot.
   */
  private List<String> pendingLines;
  private String fileName;
  private final String logDirectory =
      Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
          + File.separator
          + "arerepus";
  private final SimpleDateFormat fileNameFormat =
      new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
  /**
   * Reused by every save, which empties it first; saveLogFile is synchronized so two saves never
   * share it.
   */
  private StringBuilder logBuffer;
  /**
   * Reset by init; numbers the uploaded object names.
   */
  private int saveCount;


  private LogCollector() {
  }

  /**
   * Must follow init; afterwards appendLog and saveLogFile need a new init before they can run.
   */
  public void release(){
    writeExecutor.shutdown();
    logBuffer=null;
    pendingLines.clear();
    pendingLines = null;
  }

  /**
   * Returns the hex string of the encrypted text, or null on any failure, which saveLogFile
   * reports as an error.
   */
  private String encryptText(String text) {
    try {
      return AESencryptUtil.getDefaultInstance().encryptForHexString(text);
    } catch (Exception e) {
      //uncritical,not to handle
    }
    return null;
  }

  public void init(final Service service) {
    // 日志采集工作线程
    writeExecutor = Executors.newFixedThreadPool(1);
    logBuffer = new StringBuilder();
    pendingLines = new CopyOnWriteArrayList<>();
    savedUri = null;
    saveCount = 0;
    // For example "ext_" + puid + "_" followed by the 8-digit date and 6-digit time; every save of
    // this init uses it.
    fileName =
        "ext_"
            + Puid.getPuid(service)
            + "_"
            + fileNameFormat.format(new Date());
    showForegroundNotification(service);
  }

  private void showForegroundNotification(final Service service) {
    // Below O the channel id stays empty; channels only exist from O on.
    String notificationChannelId = "";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationChannelId = createNotificationChannel(service, "log_am", "log_help_tool");
    }
    RemoteViews contentView =
        new RemoteViews(service.getPackageName(), R.layout.mobile_test_tool_panel);
    Intent finishIntent = new Intent(FINISH_ACTION);
    finishIntent.putExtra(EXTRA_TYPE, STOP_ACTION);
    // From S on a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used there and
    // FLAG_UPDATE_CURRENT below.
    PendingIntent finishPendingIntent =
        PendingIntent.getBroadcast(
            service,
            0,
            finishIntent,
            Build.VERSION.SDK_INT>=Build.VERSION_CODES.S?PendingIntent.FLAG_IMMUTABLE:PendingIntent.FLAG_UPDATE_CURRENT);

    contentView.setOnClickPendingIntent(R.id.btn_stop, finishPendingIntent);
    Notification notification =
        new NotificationCompat.Builder(service, notificationChannelId)
            // 设置前台通知
            .setOngoing(true)
            .setContentText(
                service.getResources().getString(R.string.mobile_log_handle_notification_title))
            .setSmallIcon(R.drawable.bg_handle_panel)
            .setPriority(Notification.PRIORITY_MIN)
            .setCustomContentView(contentView)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build();
    //前台服务
    service.startForeground(1, notification);
  }

  public void appendLog(String line) {
    // Lines are not written until the next saveLogFile.
    pendingLines.add(line);
  }

  /**
   * The queued lines are copied and removed on the caller's thread. Each save therefore holds only
   * the lines added since the previous save, and the work runs on writeExecutor. Each save after
   * the first of an init is uploaded under its own name, with its number.
   */
  public synchronized void saveLogFile(final Context context, final SaveCallback callback) {
    // Emptied first so this save holds only the lines drained below.
    logBuffer.delete(0, logBuffer.length());
    // The iterator works on a snapshot, so removing inside the loop is allowed; lines added
    // meanwhile stay for the next save.
    for (String line : pendingLines) {
      logBuffer.append(line);
      pendingLines.remove(line);
    }
    final String logContent = logBuffer.toString();
    // With base name F, the first save uploads F.txt, the second F_2.txt, the third F_3.txt; the
    // number is taken even if the save later fails.
    final String shortName = fileName + (++saveCount > 1 ? "_" + saveCount : "") + ".txt";

    writeExecutor.execute(
        new Runnable() {
          @Override
          public void run() {
            Log.i(TAG, LogMonitorService.class.getName() + "---start write to file");
            String encrypted = encryptText(logContent);
            // Encryption failure ends the save with onError and onFinish; nothing is written or
            // uploaded.
            if (encrypted == null) {
              callback.onError(new RuntimeException("create text fail"));
              callback.onFinish();
              return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              ContentResolver resolver = context.getApplicationContext().getContentResolver();
              // A new Downloads entry in the same subfolder, named with the base file name and
              // marked as plain text.
              if (savedUri == null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + File.separator + "arerepus");
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                savedUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
              }
              OutputStream os = null;
              try {
                // Mode "wa" appends, so a kept entry grows with each failed save.
                os = resolver.openOutputStream(savedUri, "wa");
                os.write(encrypted.getBytes(StandardCharsets.UTF_8));

                // The upload reads the file by its path in logDirectory, not through savedUri.
                final File file = new File(logDirectory + File.separator + fileName + ".txt");

                uploadToOss(context,file.getAbsolutePath(),shortName);
                final boolean result = file.delete();
                // The next save makes a new entry, since this one's file is gone.
                savedUri = null;

                // Removes the whole log folder, not just this file.
                FileUtils.deleteFile(logDirectory);//清空文件夹
                Log.d(TAG, "delete file:" + result);

                callback.onSuccess();
              } catch (Exception e) {
                // On an error neither file nor folder is deleted, and onFinish still follows after
                // the branch.
                callback.onError(e);
              } finally {
                if (os != null) {
                  try {
                    os.flush();
                    os.close();
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              }
            } else {
              BufferedWriter bw = null;
              try {
                final String realFileName = logDirectory + File.separator + fileName + ".txt";
                // Append mode, so a file kept after a failed upload gets the next save's text
                // added.
                bw = new BufferedWriter(new FileWriter(realFileName, true));
                bw.write(encrypted);
                // 上传前把缓冲内容写入文件
                bw.flush();
                final File file = new File(realFileName);

                uploadToOss(context,realFileName,shortName);
                final boolean result = file.delete();

                FileUtils.deleteFile(logDirectory);//清空文件夹
                Log.d(TAG, "delete file:" + result);

                callback.onSuccess();
              } catch (Exception e) {
                callback.onError(e);
              } finally {
                if (bw != null) {
                  try {
                    bw.close();
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                }
              }
            }
            // Reached after success and after a caught error; only the encryption-failure path
            // returns before it and calls onFinish itself.
            callback.onFinish();
          }
        });
  }

  private String createNotificationChannel(
      Context context, String notificationChannelId, String notificationChannelName) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
          new NotificationChannel(
              notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_NONE);
      channel.setLightColor(Color.RED);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(channel);
    }
    return notificationChannelId;
  }

  private static class InstanceHolder {

    static LogCollector instance = new LogCollector();
  }

  /**
   * 上传日志文件到oss
   */
  private void uploadToOss(Context context, String realFileName, String shortName) throws Exception {
    // The GOOGLE_PLAY distributor sends logs to the Hong Kong bucket and STS server; every other
    // value uses Hangzhou.
    boolean isGoogle = "GOOGLE_PLAY".equals(
        SDKConfigManager.getInstance().getFinalDistributor(context));
    final String stsServer;
    final String bucketName;
    final String region;
    if (isGoogle) {
      region = "hongkong";
      bucketName = "log-client-hk";
      stsServer = STS_SERVER_HK;
    } else {
      region = "hangzhou";
      bucketName = "log-client-hz";
      stsServer = STS_SERVER_HZ;
    }
    // Replaces the {region} placeholder with the chosen region, for example hangzhou.
    final String endPoint = OSS_ENDPOINT.replace("{region}", region);
    // Object key is "sdk/player_logs/", the app_name string, "/" and shortName, so each save of an
    // init is a separate object.
    final String objectName =
        "sdk/player_logs/" + context.getResources().getString(R.string.app_name) + "/"
            + shortName;
    OSSAuthCredentialsProvider ossAuthCredentialsProvider
        = new OSSAuthCredentialsProvider(stsServer);
    final OSS oss = new OSSClient(context.getApplicationContext(),
        endPoint,
        ossAuthCredentialsProvider);
    // putObject is synchronous and runs on writeExecutor. Upload errors are logged and thrown, so
    // saveLogFile keeps the file and reports the error.
    try {
      PutObjectRequest put = new PutObjectRequest(bucketName,
          objectName,
          realFileName);
      oss.putObject(put);

    } catch (ClientException clientException) {
      // 本地异常如网络异常等。
      Log.e(TAG, "Upload client error:" + clientException.getMessage());
      throw clientException;
    } catch (ServiceException serviceException) {
      // 服务异常。
      Log.e(TAG, "Upload service error:" + serviceException);
      throw serviceException;
    }
  }
}
