/*
 * Handles the outcome of one uploaded batch. Success removes exactly those events from the store.
 * Failure raises each event's try count, drops those that reach ten tries, and schedules a retry
 * flush after RETRY_DELAY_MS only if none were dropped.
 */
package com.valderia.core.func.analysis.comman;

import android.content.Context;

import com.valderia.core.func.analysis.storage.EventStore;
import com.valderia.core.utils.app.ThreadUtil;

import java.util.List;

class SendCallback implements EventUploader.UploadCallback {

    final AnalyticsManager manager;
    final List events;
    final Context context;

    SendCallback(AnalyticsManager analyticsManager, List events, Context context) {
        this.manager = analyticsManager;
        this.events = events;
        this.context = context;
    }

    @Override
    public void onSuccess() {
        EventStore.getInstance().removeEvents(events);
    }

    /**
     * If a batch's events already had nine tries, all reach ten and are removed and no retry is
     * scheduled; the next flush comes from the threshold or the scheduler.
     */
    @Override
    public void onFailure(Exception e) {
        final long currentTimeMillis = System.currentTimeMillis();
        boolean anyRemoved = false;
        for (final Event event : (List<Event>) events) {
            event.increaseTryTime(currentTimeMillis);
            if (event.touchMaxTryTime()) {
                EventStore.getInstance().removeEvent(event);
                anyRemoved = true;
            }
        }
        if (!anyRemoved) {
            ThreadUtil.runOnMainThread(new RetryRunnable(this), AnalyticsManager.RETRY_DELAY_MS);
        }
    }
}
