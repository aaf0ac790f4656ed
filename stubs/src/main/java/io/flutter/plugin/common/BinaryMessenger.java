// Stand-in for the Flutter engine's messenger, which no registry serves. A call from the Dart side
// goes to the handler set on its channel name, on the main thread as the engine does (no handler:
// not implemented); every invokeMethod of the native side goes to whoever plays the Dart side.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    /**
     * Whoever plays the Dart side: it receives the native side's invokeMethod calls.
     */
    public interface DartSide {
        void onInvoke(String channel, String method, Object arguments, MethodChannel.Result result);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DartSide dartSide;

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void invokeFromNative(String channel, String method, Object arguments, MethodChannel.Result result) {
        if (dartSide != null) {
            dartSide.onInvoke(channel, method, arguments, result);
        }
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /**
     * Sends a call as the Dart side would; the answer reaches result on the main thread.
     */
    public void callFromDart(final String channel, final String method, final Object arguments,
                             final MethodChannel.Result result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MethodChannel.MethodCallHandler handler = handlers.get(channel);
                if (handler == null) {
                    result.notImplemented();
                } else {
                    handler.onMethodCall(new MethodCall(method, arguments), result);
                }
            }
        });
    }
}
