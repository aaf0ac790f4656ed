// The start example: it plays the Flutter host and the Dart side, no more. It starts the replacement
// server, points the code at it, launches MainActivity under XingyinApplication in Robolectric and
// runs a script of lines, printing what comes back:
//   call <channel> <method> <json args>  sends the call to that channel and prints its answer
//   wait <ms>                            runs the main looper while background work goes on
//   back                                 pauses and resumes the top activity
// ${server} in a line is the replacement server's base URL and ${dir} a scratch folder, which starts
// with a copy of the files in the folder "files" beside the script. Every
// invokeMethod of the native side is printed; activities and services of this app that the code
// starts are launched as Android would, and intents aimed at other apps are printed.
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.valderia.core.func.test_tool.inner.LogCollector;
import com.valderia.core.network.CoreUrlManager;
import com.weldevik.xinyin.mooddiary.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.config.LoginRequester;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import stubs.server.OneLoginHandler;
import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final long STEP_MS = 20;
    private static final String DEMO_APP_ID = "mooddiary";
    private static final String DEMO_APP_KEY = "mooddiarySecret";

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application application;
    private int broadcastsSeen;
    private int startIds;

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: Start <script file>");
            System.exit(2);
        }
        System.setProperty("start.script", args[0]);
        boolean ok = true;
        for (Failure failure : new JUnitCore().run(Start.class).getFailures()) {
            System.err.println(failure.getTrace());
            ok = false;
        }
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File script = new File(System.getProperty("start.script"));
        List<String> lines = Files.readAllLines(script.toPath(), StandardCharsets.UTF_8);
        ReplacementServer server = new ReplacementServer();
        server.start();
        try {
            application = RuntimeEnvironment.getApplication();
            File dir = new File(application.getCacheDir(), "scratch");
            dir.mkdirs();
            File[] seeds = new File(script.getAbsoluteFile().getParentFile(), "files").listFiles();
            for (File seed : seeds == null ? new File[0] : seeds) {
                Files.copy(seed.toPath(), new File(dir, seed.getName()).toPath());
            }
            System.out.println("server " + server.baseUrl() + ", dir " + dir);
            // The settings that point the code at the replacement server, and what its login
            // service knows: one app, whose operator app id the operator stand-in gives out.
            LoginRequester.CONFIGS_URL = server.baseUrl() + "/ocl/getConfigs_v2";
            LoginRequester.MOBILE_URL = server.baseUrl() + "/ocl/getMobile_v2";
            LogCollector.STS_SERVER_HK = LogCollector.STS_SERVER_HZ = server.baseUrl() + "/sts";
            LogCollector.OSS_ENDPOINT = server.baseUrl();
            CoreUrlManager.setATTHost(server.baseUrl());
            OneLoginHandler.addApp(DEMO_APP_ID, DEMO_APP_KEY, "YOUR_AUTH_CODE", "300012", "operatorKey");
            // The device: a SIM of China Mobile with its number; mobile data is on.
            TelephonyManager telephony = application.getSystemService(TelephonyManager.class);
            shadowOf(telephony).setSimOperator("46000");
            shadowOf(telephony).setLine1Number("13800138000");

            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            activities.add(main);
            System.out.println("started activity " + MainActivity.class.getName());
            BinaryMessenger messenger = main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
            messenger.setDartSide((channel, method, arguments, result) ->
                    System.out.println("dart <- " + channel + " " + method + " " + show(arguments)));
            settle(0);

            for (String raw : lines) {
                String line = raw.replace("${server}", server.baseUrl()).replace("${dir}", dir.getPath()).trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                String[] words = line.split("\\s+", 4);
                switch (words[0]) {
                    case "call":
                        Object arguments = words.length > 3 ? toDart(new JSONTokener(words[3]).nextValue()) : null;
                        messenger.callFromDart(words[1], words[2], arguments, new Answer(words[2]));
                        settle(0);
                        break;
                    case "wait":
                        settle(Long.parseLong(words[1]));
                        break;
                    case "back":
                        ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
                        top.pause().stop();
                        System.out.println("paused " + top.get().getClass().getName());
                        top.restart().start().resume();
                        System.out.println("resumed " + top.get().getClass().getName());
                        settle(0);
                        break;
                    default:
                        System.out.println("unknown line: " + line);
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the main looper, with its clock, for ms of real time (at least once), and launches what
     * the code started meanwhile.
     */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            launchStarted();
            if (ms > 0) {
                Thread.sleep(STEP_MS);
            }
        } while (System.currentTimeMillis() < end);
    }

    private void launchStarted() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
                changed = true;
                Class<? extends Activity> own = ownClass(intent, Activity.class);
                if (own == null) {
                    System.out.println("intent started: " + describe(intent));
                } else {
                    // A newly started activity is set up without pausing or stopping the one it
                    // covers, unlike Android, which pauses and stops the activity beneath a
                    // full-screen activity before it shows the new one.
                    activities.add(Robolectric.buildActivity(own, intent).setup());
                    System.out.println("started activity " + own.getName());
                }
            }
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                changed = true;
                Class<? extends Service> own = ownClass(intent, Service.class);
                if (own == null) {
                    System.out.println("service intent: " + describe(intent));
                } else {
                    // Each start of a service of this app reaches onStartCommand with flags 0 and
                    // a rising start id, and the service is created only on its first start; an
                    // intent for a service of another app is printed instead of delivered, where
                    // Android would start that app's service.
                    startService(own, intent);
                }
            }
            List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
            for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
                System.out.println("broadcast sent: " + describe(broadcasts.get(broadcastsSeen)));
            }
            // The loop stops above index 0, so the first activity stays in the list and is never
            // destroyed even once it is finishing, unlike Android, which destroys any activity
            // that finishes.
            for (int i = activities.size() - 1; i > 0; i--) {
                ActivityController<? extends Activity> controller = activities.get(i);
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    activities.remove(i);
                    System.out.println("finished activity " + controller.get().getClass().getName());
                    if (i == activities.size()) {
                        activities.get(i - 1).restart().start().resume();
                    }
                    changed = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void startService(Class<? extends Service> own, Intent intent) {
        ServiceController<? extends Service> controller = services.get(own.getName());
        if (controller == null) {
            controller = Robolectric.buildService(own, intent).create();
            services.put(own.getName(), controller);
            System.out.println("started service " + own.getName());
        }
        controller.withIntent(intent).startCommand(0, ++startIds);
        ShadowService shadow = shadowOf(controller.get());
        Notification notification = shadow.getLastForegroundNotification();
        if (shadow.isForegroundStopped()) {
            System.out.println("service " + own.getName() + " left the foreground, notification removed: "
                    + shadow.getNotificationShouldRemoved());
        } else if (notification != null) {
            System.out.println("service " + own.getName() + " in the foreground, notification "
                    + shadow.getLastForegroundNotificationId() + " \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" on channel "
                    + notification.getChannelId());
        }
    }

    /**
     * The class of this app that the intent names, or null when the intent is aimed elsewhere.
     */
    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> ownClass(Intent intent, Class<T> type) {
        ComponentName component = intent.getComponent();
        if (component == null || !application.getPackageName().equals(component.getPackageName())) {
            return null;
        }
        try {
            Class<?> c = Class.forName(component.getClassName());
            return type.isAssignableFrom(c) ? (Class<? extends T>) c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static String describe(Intent intent) {
        Map<String, Object> extras = new LinkedHashMap<>();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                extras.put(key, intent.getExtras().get(key));
            }
        }
        return intent.toUri(0) + (extras.isEmpty() ? "" : " extras " + show(extras));
    }

    /**
     * JSON as the Dart side's codec hands it over: maps, lists, Integer or Long, Double, String.
     */
    private static Object toDart(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toDart(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toDart(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static String show(Object value) {
        if (value instanceof Map) {
            return new JSONObject(new LinkedHashMap<>((Map<?, ?>) value)).toString();
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? "null" : wrapped.toString();
    }

    private static class Answer implements MethodChannel.Result {
        private final String method;

        Answer(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            System.out.println("answer to " + method + ": success " + show(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println("answer to " + method + ": error " + errorCode + " " + errorMessage
                    + (errorDetails == null ? "" : " " + show(errorDetails)));
        }

        @Override
        public void notImplemented() {
            System.out.println("answer to " + method + ": not implemented");
        }
    }
}
