/*
 * Two tests of EventUploader against local servers. One shows a failed upload being counted, kept
 * in EventStore, held out of the next batch and rescheduled on the main looper, then dropped from
 * memory and storage after ten failures. The other shows a synced server time carried forward into
 * each new event's server_time. Each test first gives ApplicationContextHolder the Robolectric
 * application.
 */
package com.valderia.core.func.analysis.comman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;
import com.valderia.core.config.ApplicationContextHolder;
import com.valderia.core.func.analysis.storage.EventStore;
import com.valderia.core.network.CoreUrlManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class EventUploaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void holdContext() {
        ApplicationContextHolder.holdContext(context);
    }

    @Test
    public void aFailedUploadIsRetriedTwentySecondsLaterAndDroppedAfterTenTries() throws IOException {
        ReplacementServer gone = new ReplacementServer();
        // Starting then stopping yields a base URL with nothing listening, so the upload fails
        // with a connection error.
        gone.start();
        gone.stop();
        CoreUrlManager.setAnalyzeHost(gone.baseUrl());
        EventStore store = EventStore.getInstance();
        store.init(context);
        Event event = new Event("{\"ev\":\"e\",\"log_id\":\"retry\"}");
        store.addEvent(event);
        List<Event> batch = Collections.singletonList(event);
        SendCallback callback = new SendCallback(AnalyticsManager.getInstance(), batch, context);

        EventUploader.getInstance().upload(context, batch, callback);
        assertEquals(1, event.getTryTimes());
        assertEquals(1, store.size());
        // The event was just tried, so it sits out of the next batch though it is still stored.
        assertEquals(0, store.getEventsToUpload().size());
        // The retry is the next task queued on the paused main looper, RETRY_DELAY_MS after now.
        assertEquals(SystemClock.uptimeMillis() + AnalyticsManager.RETRY_DELAY_MS,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

        // Nine more failures make ten tries in all; the event is then gone, and a freshly opened
        // store shows the removal reached storage too.
        for (int i = 1; i < 10; i++) {
            callback.onFailure(new IOException("refused"));
        }
        assertEquals(0, store.size());
        EventStore reopened = new EventStore();
        reopened.init(context);
        assertEquals(0, reopened.size());
    }

    @Test
    public void eventsCarryTheServerClockInSecondsFromTheLastSync() throws Exception {
        long hourBehind = System.currentTimeMillis() / 1000 - 3600;
        HttpServer clock = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        clock.createContext("/time", exchange -> ReplacementServer.replyJson(exchange, 200,
                "{\"state\":{\"code\":0},\"data\":\"" + hourBehind + "\"}"));
        clock.start();
        try {
            CoreUrlManager.setAnalyzeHost("http://127.0.0.1:" + clock.getAddress().getPort());
            EventUploader.getInstance().init(context);
            // Polls up to 100 × 50 ms, about 5 s, for the background sync to land.
            for (int i = 0; i < 100 && EventUploader.getInstance().getServerTime() != hourBehind; i++) {
                Thread.sleep(50);
            }
            // About one second passes after the sync, so a server_time that keeps ticking from the
            // synced value lands 1 to 2 s ahead of it.
            Thread.sleep(1000);
            long serverTime = new Event("e", context).getData().getLong("server_time");
            assertTrue(serverTime - hourBehind >= 1 && serverTime - hourBehind <= 2);
        } finally {
            clock.stop(0);
        }
    }
}
