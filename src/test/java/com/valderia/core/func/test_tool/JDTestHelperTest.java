/*
 * Robolectric tests of JDTestHelper's log collection and upload. setUp points LogCollector's STS
 * and OSS endpoints at a local ReplacementServer, binds LogMonitorService to its own binder, and
 * supplies output streams for the MediaStore Downloads entries, so each log insert lands as a real
 * .txt file in the log folder. Tests log through LogUtil and press the stop button in the
 * service's notification. uploadedLog then waits for the service to stop, fetches the stored
 * object from OssHandler and decrypts it with AES/ECB and AESencryptUtil's DEFAULT_KEY.
 * toldToTheClient wraps the service's client callback to record the order of calls while still
 * forwarding each one.
 */
package com.valderia.core.func.test_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valderia.aidl.ILogContentCallback;
import com.valderia.aidl.ILogContentInterface;
import com.valderia.core.R;
import com.valderia.core.func.test_tool.component.LogMonitorService;
import com.valderia.core.func.test_tool.inner.JDTestHelperDelegate;
import com.valderia.core.func.test_tool.inner.LogCollector;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.encrypt.AESencryptUtil;
import com.weldevik.xinyin.mooddiary.LogEventManagerTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.OssHandler;
import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class JDTestHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured before any test changes it, so stop() can put the process-wide handler back.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * The shadow resolver records each insert; later code reads those records by index to learn
     * the display names LogCollector chose.
     */
    private final ShadowContentResolver resolver = shadowOf(app.getContentResolver());
    private ReplacementServer server;
    private ServiceController<LogMonitorService> service;
    private ActivityController<Activity> activity;

    @Before
    public void startCollecting() throws Exception {
        server = new ReplacementServer();
        server.start();
        // Both STS endpoints share one path on the local server; the failure test repoints only HZ
        // at a missing path.
        LogCollector.STS_SERVER_HK = LogCollector.STS_SERVER_HZ = server.baseUrl() + "/sts";
        LogCollector.OSS_ENDPOINT = server.baseUrl();
        File logFolder = new File(JDTestHelperDelegate.getInstance().getLogDirectory());
        // Created up front so the stream suppliers below can open files inside it.
        logFolder.mkdirs();
        // Binding LogMonitorService reaches the service's own binder.
        service = Robolectric.buildService(LogMonitorService.class).create();
        // Robolectric's bindService hands back this binder for the component, so client and
        // service talk in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LogMonitorService.class), service.get().onBind(null));
        // Plays MediaStore's Downloads: each entry that LogCollector inserts under Download/arerepus (the
        // log folder) is the file <DISPLAY_NAME>.txt there, as Android stores a text/plain entry.
        for (int id = 1; id <= 2; id++) {
            // Content ids 1 and 2 pair with the first and second recorded inserts; streams exist
            // only for these two ids.
            int index = id - 1;
            resolver.registerOutputStreamSupplier(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id), () -> {
                // Looked up only when the stream is opened, because at registration time the
                // insert has not happened yet.
                ContentValues entry = resolver.getInsertStatements().get(index).getContentValues();
                try {
                    // Opened in append mode, so a second write to the same name adds to the file
                    // instead of replacing it.
                    return new FileOutputStream(new File(logFolder, entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + ".txt"), true);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        // init runs only after the endpoints, binding and streams above are in place.
        JDTestHelper.init(app);
        activity = Robolectric.buildActivity(Activity.class).setup();
        // Drains work posted by init and by the activity start before any test body runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // Puts back the global state the tests change: the uncaught handler, LogUtil's file
        // logging and level, the service and the server.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        LogUtil.setLogInFile(false);
        LogUtil.setLevel(LogUtil.Log_Level_Error);
        service.destroy();
        server.stop();
    }

    @Test
    public void loggedLinesAreUploadedEncryptedWhenTheNotificationStops() throws Exception {
        // The service runs in the foreground, with the test-tool panel as its notification's
        // custom view.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.layout.mobile_test_tool_panel, notification.contentView.getLayoutId());
        LogUtil.i("diary", "first line");
        LogUtil.e("diary", "second line");
        // The recorder is registered before stop is pressed, so every callback is seen.
        List<String> told = toldToTheClient();

        // Inflates the notification's remote view and clicks stop, as a user would from the shade.
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.btn_stop).performClick();

        String[] lines = uploadedLog().split("\n");
        // Matches year-month-day_hour_minute_second_millis followed by a colon and a space.
        String time = "\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d{3}: ";
        // The last two lines hold the two logged entries, each with a tag prefix and its level
        // letter; earlier lines may hold other output.
        assertTrue(lines[lines.length - 2].matches(time + "\\S+-diary i: first line"));
        assertTrue(lines[lines.length - 1].matches(time + "\\S+-diary e: second line"));
        assertEquals(List.of("onStopCollectLog", "onSuccess", "onFinish"), told);
        assertEquals(app.getString(R.string.mobile_log_handle_save_succ_title), ShadowToast.getTextOfLatestToast());

        // A second stop saves what came since, under its own name: the first upload stays.
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.btn_stop).performClick();
        // The upload is asynchronous, so the test waits until six calls are recorded, the second
        // stop adding two more.
        LogEventManagerTest.await(() -> told.size() == 6);
        assertEquals(List.of("onSuccess", "onFinish"), told.subList(4, 6));
        assertTrue(uploadedLog().endsWith("diary e: second line"));
    }

    @Test
    public void aFailedUploadIsReportedAsAFailure() throws Exception {
        // A missing STS path makes the upload fail.
        LogCollector.STS_SERVER_HZ = server.baseUrl() + "/no-sts";
        LogUtil.i("diary", "kept line");
        List<String> told = toldToTheClient();
        shadowOf(service.get()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.btn_stop).performClick();
        // Waits for the three calls, since the failure is reported from the upload off the test
        // thread.
        LogEventManagerTest.await(() -> told.size() == 3);
        assertEquals(List.of("onStopCollectLog", "onFail", "onFinish"), told);
    }

    /**
     * Notes what the service tells its client, and hands each call on to the client.
     */
    private List<String> toldToTheClient() throws RemoteException {
        // The service's current client callback is kept so each recorded call is still forwarded
        // to it.
        ILogContentCallback client = ReflectionHelpers.getField(service.get(), "callback");
        // A copy-on-write list, because binder and upload threads add entries while the test
        // thread reads the list.
        List<String> told = new CopyOnWriteArrayList<>();
        ILogContentInterface.Stub.asInterface(service.get().onBind(null)).registerCallback(new ILogContentCallback.Stub() {
            public void onSuccess() throws RemoteException {
                told.add("onSuccess");
                client.onSuccess();
            }

            public void onStopCollectLog() throws RemoteException {
                told.add("onStopCollectLog");
                client.onStopCollectLog();
            }

            public void onFinish() throws RemoteException {
                told.add("onFinish");
                client.onFinish();
            }

            public void onFail(String log) throws RemoteException {
                told.add("onFail");
                client.onFail(log);
            }
        });
        return told;
    }

    @Test
    public void aCrashAfterTheSecondResumeIsUploadedAndPassedOnOnce() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // Records every crash handed on to the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        // Two pause and resume cycles come before the crash, as the test name requires.
        activity.pause().resume();
        activity.pause().resume();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("diary crashed");
        });
        crashing.start();
        crashing.join();

        // The crash reaches the previous handler exactly once.
        assertEquals(1, passedOn.size());
        String log = uploadedLog();
        // The uploaded log holds a crash block marker followed by the exception line.
        assertTrue(log.contains("------begin of crash------\njava.lang.IllegalStateException: diary crashed"));
    }

    @Test
    public void showPanelAsksForTheOverlayPermissionThenAddsThePanel() {
        JDTestHelper.showPanel();
        // Without the overlay permission, showPanel only opens the overlay-permission settings
        // screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        JDTestHelper.showPanel();
        View panel = null;
        ShadowWindowManagerImpl windows = Shadow.extract(activity.get().getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            // Picks the window whose type is application overlay; if several match, the last one
            // wins.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                panel = view;
            }
        }
        assertNotNull(panel);
        // The panel's background is expected to be 48 px wide.
        assertEquals("bg_handle_panel, 48 px", 48, panel.getBackground().getIntrinsicWidth());

        // A drag whose last move before the lift stands still is no tap: the panel stays.
        shadowOf(Looper.getMainLooper()).idle();
        long down = SystemClock.uptimeMillis();
        // Each step is {action, x} with y fixed at 10; the second move repeats x=40, so the finger
        // stands still before the lift.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_UP, 40}}) {
            panel.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), step[0], step[1], 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The panel is still attached, so the gesture was not taken as a tap.
        assertTrue(windows.getViews().contains(panel));
    }

    /**
     * Waits until the client has stopped the service, and gives the log stored on the server, decrypted.
     */
    private String uploadedLog() throws Exception {
        Intent stopped = null;
        // Polls at most 200 rounds of 100 ms of looper time plus 50 ms of real sleep, about 10 s
        // of wall time, for the stop.
        for (int i = 0; i < 200 && stopped == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            stopped = shadowOf(app).getNextStoppedService();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Fails unless the stopped service is the log monitor.
        assertEquals(LogMonitorService.class.getName(), stopped.getComponent().getClassName());
        String name = resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // The object key is built from the app name and the display name of the first recorded
        // insert.
        OssHandler.StoredObject stored = OssHandler.object("log-client-hz", "sdk/player_logs/" + app.getString(R.string.app_name) + "/" + name + ".txt");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        String key = ReflectionHelpers.getStaticField(AESencryptUtil.class, "DEFAULT_KEY");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        // The stored bytes are the ciphertext as ASCII hex, so they are parsed from hex, decrypted
        // and read as UTF-8.
        return new String(cipher.doFinal(HexFormat.of().parseHex(new String(stored.bytes, StandardCharsets.US_ASCII))), StandardCharsets.UTF_8);
    }
}
