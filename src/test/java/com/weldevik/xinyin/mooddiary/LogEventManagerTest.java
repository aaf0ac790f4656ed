/*
 * Runs the analytics path end to end. A Dart-side init on the log event channel sets host, flow
 * and cgi. Events logged through the channel and through ModuleAnalysis must then reach the
 * ReplacementServer's analytics handler, and EventStore must drain to empty. The test checks which
 * names arrive and that each channel event arrives once. It also checks that global params and
 * event arguments are merged into an event carrying server time, and that detail events are
 * dropped until enabled. The static await helper, which the other test classes also use, polls a
 * condition while advancing the main looper clock.
 */
package com.weldevik.xinyin.mooddiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.gson.JsonObject;
import com.valderia.core.ModuleAnalysis;
import com.valderia.core.func.analysis.comman.EventUploader;
import com.valderia.core.func.analysis.storage.EventStore;
import com.valderia.core.utils.device.FingerInfo;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class LogEventManagerTest {

    @Test
    public void dartEventsReachTheAnalyticsServerAndLeaveTheStore() throws Exception {
        ReplacementServer server = new ReplacementServer();
        server.start();
        try {
            FlutterActivity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
            // This ties LogEventManager to the activity's engine so that the log event channel
            // answers.
            LogEventManager.getInstance().init(activity, activity.getFlutterEngine());
            BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
            Map<String, Object> settings = new HashMap<>();
            settings.put("analyzeHost", server.baseUrl());
            settings.put("analyzeFlow", "mood_log");
            settings.put("analyzeCgi", "1001");
            assertEquals(true, DartSide.answer(dart, "xingyin/log_event_native", "init", settings));
            // Initialised once the pending OAID report has been flushed, and synced with the server clock.
            await(() -> names(server).contains("oaid_get_status")
                    && Math.abs(EventUploader.getInstance().getServerTime() - System.currentTimeMillis() / 1000) < 3);

            // Global params set here show up inside mood_pick later as theme=dark.
            ModuleAnalysis.setGlobalParams(Collections.singletonMap("theme", "dark"));
            ModuleAnalysis.onResume();
            assertEquals(true, DartSide.answer(dart, "xingyin/log_event_native", "logEvent", event("diary_open", "entry", 1)));
            assertEquals(true, DartSide.answer(dart, "xingyin/log_event_native", "logEvent", event("mood_pick", "mood", "calm")));
            assertEquals(true, DartSide.answer(dart, "xingyin/log_event_native", "logEvent", Collections.singletonMap("eventName", "diary_save")));
            // An argument map without eventName answers code 2.
            assertEquals("error 2", DartSide.answer(dart, "xingyin/log_event_native", "logEvent", Collections.singletonMap("eventArgument", new HashMap<>())));
            // Logging detail_off before enableLogDetailEvent(true) must drop it, while detail_on,
            // logged after, must reach the server.
            ModuleAnalysis.logDetailEvent("detail_off", null);
            ModuleAnalysis.enableLogDetailEvent(true);
            ModuleAnalysis.logDetailEvent("detail_on", null);
            // Ten simulated seconds run any timed work the logging posted before onPause.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            ModuleAnalysis.onPause();

            // getPuid answers a non-null id, and a second call answers the same one.
            Object puid = DartSide.answer(dart, "xingyin/log_event_native", "getPuid", null);
            assertNotNull(puid);
            assertEquals(puid, DartSide.answer(dart, "xingyin/log_event_native", "getPuid", null));

            List<String> expected = List.of("game_start", "diary_open", "mood_pick", "diary_save", "detail_on",
                    "online_time", "game_end");
            // The wait ends only when every expected name has reached the server and the store
            // holds nothing.
            await(() -> names(server).containsAll(expected) && EventStore.getInstance().size() == 0);
            assertFalse(names(server).contains("detail_off"));
            // Each channel event arrives exactly once, so no re-send duplicates it.
            for (String name : List.of("diary_open", "mood_pick", "diary_save")) {
                assertEquals(1, Collections.frequency(names(server), name));
            }
            // The event list and the names list share one order, so the index of mood_pick locates
            // its JSON.
            JsonObject pick = server.analytics.events().get(names(server).indexOf("mood_pick"));
            assertEquals("calm", pick.get("mood").getAsString());
            assertEquals("dark", pick.get("theme").getAsString());
            // server_time stays within 2 seconds of the event's own time, which depends on the
            // clock sync awaited after init.
            long serverTime = pick.get("server_time").getAsLong();
            assertTrue(Math.abs(serverTime - pick.get("time").getAsLong()) <= 2);
            // Only the presence of the device id keys is checked, not their values.
            assertTrue(pick.has("android_id") && pick.has("idfa") && pick.has("oaid"));
            DisplayMetrics screen = activity.getResources().getDisplayMetrics();
            // FingerInfo reports screen size as width*height in pixels, for example 1080*1920.
            assertEquals(screen.widthPixels + "*" + screen.heightPixels, FingerInfo.getFinger(activity).getScreensize());
        } finally {
            server.stop();
        }
    }

    /**
     * Builds a logEvent request from eventName and a one-entry eventArgument map.
     */
    private static Map<String, Object> event(String name, String key, Object value) {
        Map<String, Object> call = new HashMap<>();
        call.put("eventName", name);
        call.put("eventArgument", Collections.singletonMap(key, value));
        return call;
    }

    /**
     * Reads a copy of the server's event list and takes each event's ev field.
     */
    private static List<String> names(ReplacementServer server) {
        List<String> names = new ArrayList<>();
        for (JsonObject event : new ArrayList<>(server.analytics.events())) {
            names.add(event.get("ev").getAsString());
        }
        return names;
    }

    /**
     * Lets the main looper's clock run a second at a time while background work goes on.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 300 rounds, each advancing the looper clock by 1 s and sleeping 50
        // ms of real time for background threads. That is about 15 s of real time against 300 s of
        // simulated time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        // The test fails if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }
}
