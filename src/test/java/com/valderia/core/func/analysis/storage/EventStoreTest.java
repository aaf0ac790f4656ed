/*
 * Checks EventStore's persistence and batching: events written by one store are read back in order
 * by a freshly opened store, and removals persist likewise. A batch holds BATCH_SIZE events and
 * skips one tried within the last twenty seconds.
 */
package com.valderia.core.func.analysis.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.valderia.core.func.analysis.comman.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Event event(int id) {
        return new Event("{\"ev\":\"e" + id + "\",\"log_id\":\"id" + id + "\"}");
    }

    /**
     * A new store over the same context reads what earlier stores saved, which acts as an app
     * restart.
     */
    private EventStore reopen() {
        EventStore store = new EventStore();
        store.init(context);
        return store;
    }

    @Test
    public void eventsOutliveARestartUntilRemoved() {
        EventStore store = reopen();
        Event first = event(1);
        Event second = event(2);
        store.addEvent(first);
        store.addEvents(Arrays.asList(second, event(3), event(4)));

        List<Event> loaded = reopen().getEventsToUpload();
        assertEquals(4, loaded.size());
        assertEquals("id2", loaded.get(1).getUuid());
        assertEquals("e2", loaded.get(1).getData().optString("ev"));

        store.removeEvent(first);
        // loaded.get(2) is the third event as read back, not the event(3) object that was added;
        // its removal shows the very added object is not needed.
        store.removeEvents(Arrays.asList(second, loaded.get(2)));
        List<Event> left = reopen().getEventsToUpload();
        assertEquals(1, left.size());
        assertEquals("id4", left.get(0).getUuid());
    }

    @Test
    public void aBatchTakesTwentyEventsNotTriedInTheLastTwentySeconds() {
        EventStore store = reopen();
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            events.add(event(i));
        }
        long now = System.currentTimeMillis();
        // Event 0 was tried 1 s ago and is held back; event 1 was tried 21 s ago, so it is
        // eligible and comes first in the batch.
        events.get(0).increaseTryTime(now - 1000);
        events.get(1).increaseTryTime(now - 21000);
        store.addEvents(events);

        List<Event> batch = store.getEventsToUpload();
        assertEquals(EventStore.BATCH_SIZE, batch.size());
        assertFalse(batch.contains(events.get(0)));
        assertEquals(events.get(1), batch.get(0));
    }
}
