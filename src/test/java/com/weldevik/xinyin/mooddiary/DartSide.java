package com.weldevik.xinyin.mooddiary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * Calls a channel of MainActivity's engine as the Dart side does, for the tests.
 */
final class DartSide {
    private DartSide() {
    }

    /**
     * The answer as a list: "success", value; "error", code; or "notImplemented".
     */
    static List<Object> call(BinaryMessenger messenger, String channel, String method, Object arguments) {
        List<Object> answer = new ArrayList<>();
        messenger.callFromDart(channel, method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                answer.addAll(Arrays.asList("success", result));
            }

            public void error(String code, String message, Object details) {
                answer.addAll(Arrays.asList("error", code));
            }

            public void notImplemented() {
                answer.add("notImplemented");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /**
     * Waits up to 5 s for the answer, idling the main looper: the success value, "error <code>",
     * "not implemented", or null when none came.
     */
    static Object answer(BinaryMessenger messenger, String channel, String method, Object arguments)
            throws InterruptedException {
        List<Object> answer = call(messenger, channel, method, arguments);
        for (int i = 0; answer.isEmpty() && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (answer.isEmpty()) {
            return null;
        }
        switch ((String) answer.get(0)) {
            case "success":
                return answer.get(1);
            case "error":
                return "error " + answer.get(1);
            default:
                return "not implemented";
        }
    }

    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
