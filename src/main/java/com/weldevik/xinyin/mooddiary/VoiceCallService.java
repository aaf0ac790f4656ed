package com.weldevik.xinyin.mooddiary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The voice-call foreground service. NotificationHelper starts it, and each start intent goes back
 * to NotificationHelper, which shows or takes down the foreground notification.
 */
public class VoiceCallService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper.getInstance().serviceStartForground(intent, this);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
