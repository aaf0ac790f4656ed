/*
 * Sends online-time heartbeats on the main looper while the app is in the foreground. start
 * schedules the next beat, and stop cancels it and keeps the unused remainder. Each beat reports
 * the running duration through AnalyticsManager, adds its interval to the stored
 * native_online_duration, and schedules the next beat. Beats slow from 10 to 20 to 30 seconds,
 * then stay at 60.
 */
package com.valderia.core.func.analysis.lifecycle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valderia.core.config.ApplicationContextHolder;
import com.valderia.core.func.analysis.JMData;
import com.valderia.core.func.analysis.comman.AnalyticsManager;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.io.PreferencesUtil;

public class HeartbeatHandler extends Handler {

    private static final int MSG_HEARTBEAT = 0x13;


    private static final String TAG = JMData.TAG;

    /**
     * Heartbeat gaps in seconds. curPos walks up to maxPos and stops there, so the last value
     * repeats.
     */
    private final int[] intervals = {10, 20, 30, 60};
    private final int maxPos = 3;
    private int curPos = 0;

    private long nextIntervalMillis = intervals[0] * 1000L;
    private long lastStartTime = 0;
    private long duration = 0;

    private static final HeartbeatHandler INSTANCE =
            new HeartbeatHandler(Looper.getMainLooper());

    HeartbeatHandler(Looper mainLooper) {
        super(mainLooper);
    }

    public static HeartbeatHandler getInstance() {
        return INSTANCE;
    }

    public long getOnlineDuration() {
        return PreferencesUtil.getLong(ApplicationContextHolder.get(), "native_online_duration");
    }

    public void start() {
        lastStartTime = System.currentTimeMillis();
        sendEmptyMessageDelayed(MSG_HEARTBEAT, nextIntervalMillis);
        LogUtil.d(TAG, "onReStartHeartBeat--nextTimeHeartSeconds: " + nextIntervalMillis);
    }

    public void stop() {
        removeMessages(MSG_HEARTBEAT);
        long useMillis = System.currentTimeMillis() - lastStartTime;
        // Keeps the part of the interval not yet waited: stopping 4 s into a 10 s wait leaves 6000
        // ms for the next start.
        nextIntervalMillis -= useMillis;
        LogUtil.d(TAG, "onStopHeartBeat---useHeartSeconds: " + useMillis + "---nextTimeHeartSeconds: " + nextIntervalMillis);
    }

    @Override
    public void handleMessage(Message msg) {
        // duration counts seconds since this instance was created: successive beats add 10, 20,
        // 30, then 60 each, giving 10, 30, 60, 120, 180.
        duration += intervals[curPos];
        LogUtil.d(TAG, "HeartbeatHandler---duration: " + duration + "---curPos: " + curPos);

        //上报心跳包
        AnalyticsManager.getInstance().reportOnlineTime(duration,intervals[curPos]);
        //更新 在线时长
        long prev = PreferencesUtil.getLong(ApplicationContextHolder.get(), "native_online_duration", 0L);
        PreferencesUtil.putLong(ApplicationContextHolder.get(), "native_online_duration", prev + intervals[curPos]);
        //更新 下次心跳包
        lastStartTime = System.currentTimeMillis();
        if (curPos < maxPos) {
            curPos++;
        }
        nextIntervalMillis = intervals[curPos] * 1000L;
        sendEmptyMessageDelayed(MSG_HEARTBEAT, nextIntervalMillis);

        super.handleMessage(msg);
    }

}
