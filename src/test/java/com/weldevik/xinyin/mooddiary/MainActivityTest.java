/*
 * Checks how MainActivity's engine wires its native channels. Each channel is called as Dart would
 * through DartSide.call, which returns the answer as a list. The effects are read from the
 * Robolectric application's recorded intents. launch builds the activity and checks that the
 * application is XingyinApplication with this activity as top activity. The tests cover which
 * channel each manager answers on, and how the intents channel builds activities, broadcasts and
 * services from argument maps. They also cover the voice call service entering and leaving the
 * foreground, and which extras are converted or skipped.
 */
package com.weldevik.xinyin.mooddiary;

import static com.weldevik.xinyin.mooddiary.DartSide.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This intent-building channel is shared by most tests here.
     */
    private static final String INTENTS = "xingyin/andriod_method_native";
    private final Application application = RuntimeEnvironment.getApplication();
    private BinaryMessenger messenger;

    @Before
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        assertTrue(application instanceof XingyinApplication);
        assertEquals(activity, ((XingyinApplication) application).topActivity.get());
    }

    /**
     * DartSide.call idles the main looper once, so an empty list means nothing had answered by
     * then.
     */
    private List<Object> call(String channel, String method, Object arguments) {
        return DartSide.call(messenger, channel, method, arguments);
    }

    @Test
    public void eachManagerAnswersOnItsChannel() {
        // openCamera has no handler on the intents channel.
        assertEquals("notImplemented", call(INTENTS, "openCamera", null).get(0));
        // Empty maps answer code 2 on the log event, OSS and ali_native_sdk channels, which shows
        // that each one has a handler.
        assertEquals(Arrays.asList("error", "2"), call("xingyin/log_event_native", "init", args()));
        assertEquals(Arrays.asList("error", "2"), call("xingyin/ali_native_oss", "allocClient", args()));
        // initSDK answers the appid it was given.
        assertEquals(Arrays.asList("success", "wx01"), call("xingyin/wechat_native_sdk", "initSDK", args("appid", "wx01")));
        assertEquals(Arrays.asList("error", "2"), call("xingyin/ali_native_sdk", "startPay", args()));
        // getPhoneNumber with no prior login still answers success, with flag false inside its
        // map.
        Map<?, ?> login = (Map<?, ?>) call("xingyin/one_login_native", "getPhoneNumber", null).get(1);
        assertEquals(false, login.get("flag"));
    }

    @Test
    public void startActivityBroadcastAndServiceSendTheIntentsBuilt() {
        // An ACTION_VIEW request with uriData becomes an activity intent whose data is that URI.
        call(INTENTS, "startActivity", args("action", Intent.ACTION_VIEW, "uriData", "https://example.org/a"));
        Intent view = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());

        File file = new File(application.getCacheDir(), "note.txt");
        // filePathData is turned into a content URI of the app's file provider under cache/, typed
        // by dataType, with read permission granted. The file is never created here.
        call(INTENTS, "startActivity", args("action", Intent.ACTION_SEND, "filePathData", file.getPath(), "dataType", "text/plain"));
        Intent send = shadowOf(application).getNextStartedActivity();
        assertEquals("content://com.weldevik.xinyin.mooddiary.xingyin_downloader.provider/cache/note.txt", send.getDataString());
        assertEquals("text/plain", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // categories given as a list are added to the broadcast intent.
        call(INTENTS, "sendBroadcast", args("action", "a.b.REFRESH", "categories", Collections.singletonList("c.d")));
        Intent broadcast = shadowOf(application).getBroadcastIntents().get(0);
        assertTrue(broadcast.hasCategory("c.d"));

        // targetPackageName and targetClassName become the started service's component.
        call(INTENTS, "startService", args("targetPackageName", "p.q", "targetClassName", "p.q.S"));
        assertEquals("p.q.S", shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void voiceCallServiceGoesIntoAndOutOfTheForeground() {
        // Robolectric only records startService, so the recorded intent is used to run
        // VoiceCallService's lifecycle by hand.
        call(INTENTS, "showVoiceCallService", null);
        Intent show = shadowOf(application).getNextStartedService();
        ServiceController<VoiceCallService> controller = Robolectric.buildService(VoiceCallService.class, show).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        // The foreground notification uses NotificationHelper's id and the launcher icon.
        assertEquals(NotificationHelper.NOTIFICATION_ID, service.getLastForegroundNotificationId());
        assertEquals(R.mipmap.ic_launcher, service.getLastForegroundNotification().getSmallIcon().getResId());

        // The dismiss request sends another start intent. Running it as start id 2 must stop the
        // foreground and remove the notification.
        call(INTENTS, "dismissVoiceCallService", null);
        controller.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);
        assertTrue(service.isForegroundStopped());
        assertTrue(service.getNotificationShouldRemoved());
    }

    @Test
    public void intentRulesForFlagsAndExtraLists() {
        // ints and names are single-type lists, mixed holds an int and a string, and nested is a
        // map.
        Map<String, Object> extras = args("ints", Arrays.asList(1, 2), "names", Arrays.asList("a", "b"),
                "mixed", Arrays.asList(1, "b"), "nested", args("x", 1), "flag", true);
        // setFlags and addFlags combine, so the intent ends up with both bits set.
        call(INTENTS, "startActivity", args("action", "x.Y", "setFlags", Intent.FLAG_ACTIVITY_NEW_TASK,
                "addFlags", Intent.FLAG_ACTIVITY_CLEAR_TOP, "extras", extras));
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        assertArrayEquals(new int[]{1, 2}, intent.getIntArrayExtra("ints"));
        assertArrayEquals(new String[]{"a", "b"}, intent.getStringArrayExtra("names"));
        assertTrue(intent.getBooleanExtra("flag", false));
        // Mixed-type lists and nested maps are skipped without failing the call, while int and
        // string lists become arrays.
        assertFalse(intent.hasExtra("mixed"));
        assertFalse(intent.hasExtra("nested"));

        // A request with no action and an empty list extra answers code 1, and no activity is
        // started.
        assertEquals(Arrays.asList("error", "1"), call(INTENTS, "startActivity", args("extras", args("empty", new ArrayList<>()))));
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
