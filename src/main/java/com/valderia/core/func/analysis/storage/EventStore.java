/*
 * Keeps the pending analytics events both in SQLite through EventDao and in an in-memory list, and
 * picks upload batches from that list. init must run before any other method, because it creates
 * the dao and loads the saved events into the list. Each add or remove writes to the database
 * first and then to the list. A database error is only logged, and the list changes anyway.
 */
package com.valderia.core.func.analysis.storage;

import android.content.Context;

import com.valderia.core.func.analysis.JMData;
import com.valderia.core.func.analysis.comman.Event;
import com.valderia.core.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class EventStore {

    public static final int BATCH_SIZE = 20;

    private EventDao dao;

    private List<Event> events;

    public static EventStore getInstance() {
        return EventStore.SingletonHolder.INSTANCE;
    }

    static class SingletonHolder {
        static EventStore INSTANCE = new EventStore();
    }

    public EventStore() {

    }

    public void init(Context context) {
        dao = new EventDao(context);
        events = dao.getAll();
        LogUtil.d(JMData.TAG, "All Event：" + events.size() + ":");
        for (Event event : events) {
            LogUtil.d(JMData.TAG, "times:" + event.getTryTimes() + " content:" + event.getData().toString());
        }
    }

    public synchronized void removeEvent(Event event) {
        boolean flag = false;
        try {
            if (dao != null) {
                flag = dao.delete(event);
            }
        } catch (Exception e) {
            LogUtil.e(JMData.TAG, "delete event error:" + e);
        }
        this.events.remove(event);
        LogUtil.d(JMData.TAG, "delete event success:" + flag + "---event size:" + this.events.size());
    }

    public synchronized int size() {
        return this.events.size();
    }

    public synchronized void addEvent(Event event) {
        boolean flag = false;
        try {
            if (dao != null) {
                flag = dao.insert(event);
            }
        } catch (Exception e) {
            LogUtil.e(JMData.TAG, "add event error:" + e);
        }
        // The list is updated even when dao is null or the insert threw, so the event is still
        // offered for upload in this run.
        this.events.add(event);
        LogUtil.d(JMData.TAG, "add event success:" + flag + "---event size:" + this.events.size());
    }

    public synchronized void removeEvents(List<Event> events) {
        boolean flag = false;
        try {
            if (dao != null) {
                flag = dao.deleteAll(events);
            }
        } catch (Exception e) {
            LogUtil.e(JMData.TAG, "delete events error:" + e);
        }
        this.events.removeAll(events);
        LogUtil.d(JMData.TAG, "delete some events success:" + flag + "---event size:" + this.events.size());
    }

    public synchronized void addEvents(List<Event> events) {
        boolean flag = false;
        try {
            if (dao != null) {
                flag = dao.insertAll(events);
            }
        } catch (Exception e) {
            LogUtil.e(JMData.TAG, "add events error:" + e);
        }
        this.events.addAll(events);
        LogUtil.d(JMData.TAG, "add event success:" + flag + "---event size:" + this.events.size());
    }

    /**
     * Takes up to BATCH_SIZE events that have not been tried in the last 20 seconds (20 * 1000
     * ms).
     */
    public synchronized List<Event> getEventsToUpload() {
        return queryEvents(BATCH_SIZE, 20 * 1000);
    }

    // Collects events whose last attempt is older than the given interval.
    public synchronized List<Event> queryEvents(int size, long interval) {
        List<Event> result = new ArrayList<Event>();
        long currentTime = System.currentTimeMillis();
        int total = events.size();
        // Scans in list order and stops once size events are found, so earlier entries win. With
        // an interval of 20000, an event last tried at 100000 ms qualifies only once the clock
        // passes 120000.
        for (int i = 0; i < total && result.size() < size; i++) {
            // Null entries are skipped rather than failing the check.
            if (events.get(i) != null && events.get(i).getLastTryTime() + interval < currentTime) {
                result.add(events.get(i));
            }
        }
        return result;
    }


}
