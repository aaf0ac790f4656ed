package com.valderia.core.func.analysis.comman;

import com.valderia.core.utils.app.ThreadUtil;

/**
 * Runs the flush task every FLUSH_INTERVAL_MS on the main thread, so stored events are sent even
 * when the store stays below the flush threshold.
 */
public class FlushScheduler {

    static final long FLUSH_INTERVAL_MS = 10000;

    private volatile Runnable flushTask;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (flushTask != null) {
                flushTask.run();
            }
            ThreadUtil.runOnMainThread(this, FLUSH_INTERVAL_MS);
        }
    };

    public static FlushScheduler getInstance() {
        return SchedulerHolder.INSTANCE;
    }

    static class SchedulerHolder {
        static FlushScheduler INSTANCE = new FlushScheduler();
    }

    public void start() {
        ThreadUtil.runOnMainThread(tick, FLUSH_INTERVAL_MS);
    }

    public void setFlushTask(Runnable flushTask) {
        this.flushTask = flushTask;
    }
}
