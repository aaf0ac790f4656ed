/*
 * Turns raw pause and resume callbacks into app start and end events, ignoring short gaps. A pause
 * schedules an end check on the main thread after 600 ms. A resume cancels that check and reports
 * a start only when at least 600 ms have passed since the last pause. The default listener logs,
 * sends game_start or game_end through JMData, and starts or stops the HeartbeatHandler.
 */
package com.valderia.core.func.analysis.lifecycle;

import com.valderia.core.func.analysis.JMData;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.app.ThreadUtil;

public class AppForegroundMonitor {

    AppStateListener listener;

    interface AppStateListener {
        void onAppStart();

        void onAppEnd();
    }

    public AppForegroundMonitor() {
        listener = new AppStateListener() {
            @Override
            public void onAppStart() {
                LogUtil.d(JMData.TAG, "onAppStart");
                JMData.onEvent("game_start", null);
                HeartbeatHandler.getInstance().start();
            }

            @Override
            public void onAppEnd() {
                LogUtil.d(JMData.TAG, "onAppEnd");
                JMData.onEvent("game_end", null);
                HeartbeatHandler.getInstance().stop();
            }
        };
    }

    private final int timeoutMillis = 600;
    private Runnable pendingCheck = null;
    private long pausedAt = 0;

    public void setListener(AppStateListener listener) {
        this.listener = listener;
    }

    // A resume shortly after a pause cancels the pending end and is not a new start.
    public void onAppResume() {
        if (pendingCheck != null) {
            ThreadUtil.removeCallbackOnMain(pendingCheck);
        }
        // pausedAt starts at 0, so the first resume always reports a start. A resume 300 ms after
        // a pause returns here. A resume 900 ms after a pause comes after the end has already
        // fired, so it starts again.
        if (System.currentTimeMillis() - pausedAt < timeoutMillis) {
            return;
        }
        if (listener != null) {
            listener.onAppStart();
        }
    }

    public void onAppPause() {
        pausedAt = System.currentTimeMillis();
        pendingCheck = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAppEnd();
                }
            }
        };
        ThreadUtil.runOnMainThread(pendingCheck, timeoutMillis);
    }
}
