/*
 * Collects analytics events from app code, enriches them and hands each one as an Intent to
 * EventDispatcher's single background thread, where handleIntent stores it in EventStore and
 * uploads the store once it reaches flushThreshold. startAnalysis must run before anything is
 * dispatched. Events logged earlier wait in pendingEvents or deferredEvents and are replayed
 * during initialization. Flushes read EventStore and upload through EventUploader with a
 * SendCallback, which removes the batch on success or schedules a retry. The object is one shared
 * instance, created lazily through ManagerHolder.
 */
package com.valderia.core.func.analysis.comman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.ArrayMap;
import android.util.Log;

import com.valderia.core.config.ApplicationContextHolder;
import com.valderia.core.func.analysis.JMData;
import com.valderia.core.func.analysis.storage.EventStore;
import com.valderia.core.func.analysis.exception.ApiException;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.device.FingerInfo;
import com.valderia.core.utils.text.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unified entry point for sending analytics events within this SDK.
 */
public class AnalyticsManager {

    /**
     * Intent extra holding ACTION_SEND or ACTION_FLUSH; handleIntent reads it with INVALID_INDEX
     * as the default, so an intent without it matches neither case and is ignored.
     */
    private static final String EXTRA_ACTION = "analyze_action";

    private static final int ACTION_SEND = 0;
    private static final int ACTION_FLUSH = 1;

    /**
     * Returned by getEventIndex when the counter cannot be read, and used as the "no action"
     * default in handleIntent.
     */
    private static final int INVALID_INDEX = -1;

    public static final String EXTRA_EVENT = "analyze_event";
    public static final String EXTRA_ONCHECK = "analyze_oncheck";

    /**
     * Delay before SendCallback reruns a flush through RetryRunnable after a failed upload.
     */
    public static final long RETRY_DELAY_MS = 20000;

    /**
     * Static and volatile so the unlocked first check in initialize sees the write made inside the
     * class lock.
     */
    private static volatile boolean initialized;

    /**
     * Only enqueueEvent, the logEvent path, checks this flag. It starts false, so logEvent events
     * are dropped after init until setReportEnabled(true), and so are deferredEvents replayed
     * through enqueueEvent.
     */
    private boolean reportEnabled;
    /**
     * Holds events from the record, JSON, online-time, game and flush paths before init; they are
     * replayed through sendOrQueueEvent.
     */
    private final List<Event> pendingEvents = Collections.synchronizedList(new ArrayList());
    /**
     * Holds logEvent events before init; they are replayed through enqueueEvent and so still
     * honour reportEnabled.
     */
    private final List<Event> deferredEvents = Collections.synchronizedList(new ArrayList());
    /**
     * Store size that makes handleIntent flush. It is volatile because it is set from caller
     * threads and read on the analyze thread.
     */
    private volatile int flushThreshold = 20;

    /**
     * init
     *
     * @param context context
     */
    public void initDependencies(final Context context) {
        EventUploader.getInstance().init(context);
    }

    /**
     * When called off the analyze thread, it reposts itself as ACTION_FLUSH, so store reads and
     * uploads happen only on that thread. The same list goes to SendCallback, so the upload result
     * applies to exactly these events.
     */
    final void flushEvents(final Context context) {
        if (!EventDispatcher.isOnAnalyzeThread()) {
            requestFlush(context);
            return;
        }
        final List<Event> eventsToUpload = EventStore.getInstance().getEventsToUpload();
        if (eventsToUpload.size() > 0) {
            EventUploader.getInstance().upload(context, eventsToUpload, new SendCallback(this, eventsToUpload, context));
        }
    }

    private void requestFlush(final Context context) {
        dispatchToService(context, ACTION_FLUSH, null);
    }

    /**
     * Adds six identifier fields. dispatchToService adds them after the event's own fields and the
     * global params, and Event.add keeps existing keys, so a caller-supplied "uid" or "imei" wins.
     */
    private void addDeviceInfo(Context context, Map<String, Object> param) {
        String imei = FingerInfo.getFinger(context).getImei(context);
        String androidId = FingerInfo.getFinger(context).getAndroid_id(context);
        String macId = FingerInfo.getFinger(context).getMacAddress();
        String idfa = FingerInfo.getFinger(context).getIdfa();
        String userId = FingerInfo.getFinger(context).getCustomUid();
        String oaid = FingerInfo.getFinger(context).getOAId();
        param.put("imei", imei);
        param.put("android_id", androidId);
        param.put("mac", macId);
        param.put("idfa", idfa);
        param.put("uid", userId);
        param.put("oaid", oaid);
    }

    /**
     * Returns the stored counter: 0 on first use, or -1 when context is null or reading
     * preferences throws.
     */
    public int getEventIndex(Context context) {
        int index = INVALID_INDEX;
        if (context == null) {
            return index;
        }
        try {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("PREF_EVENT", Context.MODE_PRIVATE);
            index = sharedPreferences.getInt("KEY_EVENT_INDEX", 0);
        } catch (Exception e) {
            LogUtil.e(JMData.TAG, "getEventIndex error:" + e);
        }
        return index;
    }

    /**
     * Wraps to 0 at Integer.MAX_VALUE, so 2147483647 becomes 0 instead of going negative. A null
     * context throws inside the try and is only logged, leaving the counter unchanged.
     */
    public void incrementEventIndex(Context context) {
        int index = 0;
        try {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("PREF_EVENT", Context.MODE_PRIVATE);
            index = sharedPreferences.getInt("KEY_EVENT_INDEX", 0);
            index = (index == Integer.MAX_VALUE) ? 0 : index + 1;
            sharedPreferences.edit().putInt("KEY_EVENT_INDEX", index).apply();
        } catch (Exception e) {
            LogUtil.e(JMData.TAG, "");
        }
    }

    public static void startAnalysis(Context context) {
        getInstance().initialize(context);
    }

    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        return ManagerHolder.INSTANCE;
    }

    /**
     * A null map counts as no extra fields. After init, the event is sent only while reportEnabled
     * is true.
     */
    public void logEvent(final String eventName, Map<String, Object> map) {
        Context context = ApplicationContextHolder.get();
        if (map == null) {
            map = new ArrayMap<>();
        }
        Event event = new Event(eventName, context);
        event.add(map);
        enqueueEvent(context, event);
    }

    /**
     * Both the send and the flush go through the same handler queue, so the event is stored before
     * the flush reads the store. Before init, the event is held without the extra flush.
     */
    public void logEventAndFlush(final String eventName, Map<String, Object> map) {
        Context context = ApplicationContextHolder.get();
        if (map == null) {
            map = new ArrayMap<>();
        }
        Event event = new Event(eventName, context);
        event.add(map);
        sendOrQueueAndFlush(context, event);
    }

    /**
     * Nothing is recorded when no application context is available.
     */
    public void reportOnlineTime(final long duration, final long interval) {
        Context context = ApplicationContextHolder.get();
        if (context == null) {
            return;
        }
        Event onlineTimeEvent = new Event("online_time", context);
        onlineTimeEvent.add("duration", duration);
        onlineTimeEvent.add("interval",
                interval);
        sendOrQueueEvent(context, onlineTimeEvent);
    }

    /**
     * "ev" must be present and non-blank. It is removed and the remaining keys are copied, so
     * {"ev":"login","level":3} gives event "login" with level 3. Keys that clash with constructor
     * fields such as "time" are skipped by Event.add. Malformed or missing values are rethrown as
     * ApiException.
     */
    public void logJsonEvent(final String json) throws ApiException {
        Context context = ApplicationContextHolder.get();
        try {
            JSONObject jsonObject = new JSONObject(json);
            String eventName = jsonObject.getString("ev");
            if (StringUtil.isBlank(eventName)) {
                throw new JSONException("ev must not be empty");
            }
            Event event = new Event(eventName, context);
            jsonObject.remove("ev");
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                event.add(key, jsonObject.get(key));
            }
            sendOrQueueEvent(context, event);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.d(JMData.TAG, "EventFail: " + json);
            throw ApiException.getJsonException(e.getMessage(), ApiException.getString(e));
        }
    }

    /**
     * Same as logEvent, but it is dispatched whatever reportEnabled is.
     */
    public void recordEvent(String eventName, Map<String, Object> map) {
        Context context = ApplicationContextHolder.get();
        if (map == null) {
            map = new ArrayMap<>();
        }
        Event event = new Event(eventName, context);
        event.add(map);
        sendOrQueueEvent(context, event);
    }

    public void setFlushThreshold(int threshold) {
        flushThreshold = threshold;
    }

    public void setReportEnabled(boolean enabled) {
        reportEnabled = enabled;
    }

    /**
     * Runs on the analyze thread after each stored event. With the default of 20, the twentieth
     * stored event triggers an upload, and a threshold of 0 or below flushes every time.
     */
    private void flushIfThreshold(Context context) {
        if (EventStore.getInstance().size() >= flushThreshold) {
            flushEvents(context);
        }
    }

    /**
     * Acts only as a flag: reportGameEnd adds the caller's duration, divided by 1000 (65400
     * becomes 65), only if reportGameStart ran since the last end.
     */
    long gameStartTime = -1;

    public void reportGameStart(Activity activity) {
        gameStartTime = System.currentTimeMillis();
        Event event = new Event("game_start", activity);
        event.add("activity", activity.toString());
        sendOrQueueEvent(activity, event);
    }

    public void reportGameEnd(Activity activity, long duration) {
        Event event = new Event("game_end", activity);
        event.add("activity", activity.toString());
        if (gameStartTime > 0) {
            event.add("duration", duration / 1000);
            gameStartTime = -1;
        }
        sendOrQueueEvent(activity, event);
    }

    /**
     * Initializes the uploader, the store and the scheduler before replaying held events, so
     * replayed events reach a ready store. appContext keeps the scheduled task from holding a
     * caller's Activity.
     */
    private void initialize(final Context context) {
        if (initialized) {
            return;
        }
        synchronized (AnalyticsManager.class) {
            if (initialized) {
                return;
            }
            initDependencies(context);
            EventStore.getInstance().init(context);
            FlushScheduler.getInstance().start();
            final Context appContext = context.getApplicationContext();
            // The scheduled task posts a flush intent rather than uploading directly, which keeps
            // uploads on the analyze thread.
            FlushScheduler.getInstance().setFlushTask(new Runnable() {
                @Override
                public void run() {
                    requestFlush(appContext);
                }
            });
            // Set before replaying held events so the send methods dispatch them instead of adding
            // them back to the lists being iterated. The send methods check it under this lock, so
            // no other thread adds to the lists while they are replayed and cleared.
            initialized = true;
            for (Event event : pendingEvents) {
                sendOrQueueEvent(context, event);
            }
            for (Event event : deferredEvents) {
                enqueueEvent(context, event);
            }
            pendingEvents.clear();
            deferredEvents.clear();
        }
    }


    /**
     * The lock covers only the initialized check and the list add; dispatch happens outside it.
     */
    private void enqueueEvent(Context context, Event event) {
        synchronized (AnalyticsManager.class) {
            if (!initialized) {
                deferredEvents.add(event);
                return;
            }
        }
        if (!reportEnabled) {
            return;
        }
        dispatchToService(context, ACTION_SEND, event);
    }

    private void sendOrQueueEvent(Context context, Event event) {
        synchronized (AnalyticsManager.class) {
            if (!initialized) {
                pendingEvents.add(event);
                return;
            }
        }
        dispatchToService(context, ACTION_SEND, event);
    }

    private void sendOrQueueAndFlush(Context context, Event event) {
        synchronized (AnalyticsManager.class) {
            if (!initialized) {
                pendingEvents.add(event);
                return;
            }
        }
        dispatchToService(context, ACTION_SEND, event);
        requestFlush(context);
    }

    /**
     * Mutates the event before queueing it: global params first, then device identifiers, then
     * event_index, with existing keys always kept. onCheck is not written by Event.writeToParcel,
     * so it travels as a separate extra. Any exception, for example from an identifier lookup, is
     * logged and the event is lost.
     */
    private void dispatchToService(Context context, int action, Event event) {
        try {
            if (context == null) {
                LogUtil.d(JMData.TAG, "runInService context null");
                return;
            }
            Intent intent = new Intent();
            if (event != null) {
                ArrayMap<String, Object> map = new ArrayMap<>();
                addDeviceInfo(context, map);//add_device_info
                GlobalParams.applyParams(event);
                event.add(map);
                intent.putExtra(EXTRA_EVENT, event);
                if (event.isOnCheck()) {
                    intent.putExtra(EXTRA_ONCHECK, event.isOnCheck());
                }
            }
            intent.putExtra(EXTRA_ACTION, action);
            attachEventIndex(context, event);
            EventDispatcher.getInstance().enqueueIntent(intent, context);
        } catch (Exception e) {
            Log.e("djtest", "runInServiceException");
        }
    }

    /**
     * Synchronized so read-then-increment is atomic: a stored value of 5 is attached and becomes
     * 6. An event that already has event_index keeps it. A null context attaches -1.
     */
    public synchronized void attachEventIndex(Context context, Event event) {
        if (event != null && event.getData().opt("event_index") == null) {
            int index = getEventIndex(context);
            event.add("event_index", index);
            //value + 1
            incrementEventIndex(context);
        }
    }

    /**
     * Runs on the analyze thread, called from EventDispatcher's handler, one intent at a time.
     */
    public void handleIntent(Intent proxyIntent, Context context) {
        int action = proxyIntent.getIntExtra(EXTRA_ACTION, INVALID_INDEX);
        switch (action) {
            case ACTION_SEND: {
                Event event = proxyIntent.getParcelableExtra(EXTRA_EVENT);
                if (event != null && proxyIntent.getBooleanExtra(EXTRA_ONCHECK, false)) {
                    event.setOnCheck(true);
                }
                EventStore.getInstance().addEvent(event);
                flushIfThreshold(context);
                break;
            }
            case ACTION_FLUSH: {
                flushEvents(context);
                break;
            }
        }
    }

    /**
     * The holder class is loaded, and the manager built, on the first getInstance call.
     */
    static class ManagerHolder {
        static AnalyticsManager INSTANCE = new AnalyticsManager();
    }
}
