/*
 * Serializes analytics work on one background HandlerThread named "analyzeThread". enqueueIntent
 * wraps an Intent with the application context in a message, and the handler passes each message
 * in order to AnalyticsManager.handleIntent, so stores and flushes never overlap. If the thread
 * has died, a new thread and handler are created before posting.
 */
package com.valderia.core.func.analysis.comman;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class EventDispatcher {

    private static final String THREAD_NAME = "analyzeThread";

    private static HandlerThread handlerThread;
    private static Handler handler;

    /**
     * The handler is replaced together with the thread because it is bound to that thread's
     * looper.
     */
    private void ensureHandlerThread() {
        if (handlerThread == null || !handlerThread.isAlive()) {
            synchronized (EventDispatcher.class) {
                if (handlerThread == null || !handlerThread.isAlive()) {
                    handlerThread = new HandlerThread(THREAD_NAME);
                    handlerThread.start();
                    handler = new Handler(handlerThread.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            DispatchMessage dispatchMessage = (DispatchMessage) msg.obj;
                            AnalyticsManager.getInstance().handleIntent(dispatchMessage.getIntent(), dispatchMessage.getContext());
                        }
                    };
                }
            }
        }
    }

    public static EventDispatcher getInstance() {
        return DispatcherHolder.INSTANCE;
    }

    static class DispatcherHolder {
        static EventDispatcher INSTANCE = new EventDispatcher();

    }

    private EventDispatcher() {
        ensureHandlerThread();
    }


    /**
     * Exceptions from reading the extras, such as a missing event when onCheck is set, are printed
     * and the message is still posted. The handler ignores msg.what.
     */
    public void enqueueIntent(Intent intent, Context context) {
        ensureHandlerThread();
        try {
            Event event = intent.getParcelableExtra(AnalyticsManager.EXTRA_EVENT);
            if (intent.getBooleanExtra(AnalyticsManager.EXTRA_ONCHECK, false)) {
                event.setOnCheck(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (intent != null && context != null) {
            handler.sendMessage(handler.obtainMessage(101, new DispatchMessage(intent, context.getApplicationContext())));
        }
    }

    /**
     * Matches by substring, so any thread whose name contains "analyzeThread" counts.
     */
    public static boolean isOnAnalyzeThread() {
        return Thread.currentThread().getName().contains(THREAD_NAME);
    }

    static class DispatchMessage {
        Intent intent;
        Context context;

        public DispatchMessage(Intent intent, Context context) {
            this.intent = intent;
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
