/*
 * Starts and stops a foreground service that shows a high-priority voice call notification.
 * Callers first pass a Context to init, which keeps the application context and creates the
 * notification channel once. showVoiceCallService and dismissVoiceCallService then send intents to
 * VoiceCallService. serviceStartForground receives the service and its intent: it removes the
 * notification when the cancel_voice_call extra is present, and otherwise puts the service in the
 * foreground with it. Both paths use NOTIFICATION_ID, so the cancel removes the notification the
 * start posted.
 */
package com.weldevik.xinyin.mooddiary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {
    private Context applicationContext;
    public static final int NOTIFICATION_ID = 11011;
    private static String CHANNEL_ID = "voice_call";
    private static String CHANNEL_NAME = "语音通话";
    private NotificationManager manager;

    /**
     * Set by the first init with a non-null context; later inits keep the first context and do not
     * recreate the channel.
     */
    private boolean hadInit = false;

    private static class Instance {
        public static NotificationHelper SINGLETANCE = new NotificationHelper();
    }

    private NotificationHelper() {

    }

    public static NotificationHelper getInstance() {
        return Instance.SINGLETANCE;
    }
    
    /**
     * Does nothing until init has stored a context. From O on, a service started with
     * startForegroundService must call startForeground within a few seconds, or the system stops
     * the app.
     */
    public void showVoiceCallService() {
        if (applicationContext != null) {
            Intent serviceIntent = new Intent(applicationContext, VoiceCallService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(serviceIntent);
            } else {
                applicationContext.startService(serviceIntent);
            }
        }
    }

    /**
     * The cancel is signalled by the extra being present, not by its value, since
     * serviceStartForground only checks hasExtra.
     */
    public void dismissVoiceCallService() {
        if (applicationContext != null) {
            Intent serviceIntent = new Intent(applicationContext, VoiceCallService.class);
            serviceIntent.putExtra("cancel_voice_call", true);
            applicationContext.startService(serviceIntent);

        }
    }

    
    /**
     * Returns without acting for a null service. With the cancel extra, it leaves the foreground
     * state and removes the notification; otherwise it makes the notification the service's
     * foreground one.
     */
    public void serviceStartForground(Intent intent, Service service) {
        if (!init(service)) {
            return;
        }
        if (intent != null && intent.hasExtra("cancel_voice_call")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } else {
                service.stopForeground(true);
            }
            getManager().cancel(NOTIFICATION_ID);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From R, the microphone type is passed, and it must match a type declared for the
                // service in the manifest.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    service.startForeground(NOTIFICATION_ID, getNofity(service, "语音通话").build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                } else {
                    service.startForeground(NOTIFICATION_ID, getNofity(service, "语音通话").build());
                }
            } else {
                // Below O, the service is not moved to the foreground and the notification is only
                // posted.
                getManager().notify(NOTIFICATION_ID, getNofity(service, "语音通话").build());
            }
        }
    }

    /**
     * Returns false only for a null context, and true otherwise, even when setup already ran.
     */
    public boolean init(Context context) {
        if (context == null) {
            return false;
        }
        if (!hadInit) {
            hadInit = true;
            this.applicationContext = context.getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("语音通话");
                channel.enableLights(false);
                channel.setShowBadge(true);
                getManager().createNotificationChannel(channel);
            }
        }
        return true;
    }

    /**
     * Builds from the stored application context, so init must have run first. The passed context
     * only sets the tap action, which opens MainActivity; FLAG_IMMUTABLE is required for
     * PendingIntents from API 31.
     */
    private NotificationCompat.Builder getNofity(Context context, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.applicationContext.getApplicationContext(),
                CHANNEL_ID)
                .setTicker("语音通话")
                .setContentTitle("语音通话")
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.applicationContext.getResources(), R.mipmap.ic_launcher))
                .setAutoCancel(false)
                .setOnlyAlertOnce(false)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH);
        if (context != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }

    /**
     * Looked up lazily and cached; returns null while no context is stored.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            if (this.applicationContext != null) {
                manager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }
        return manager;
    }
}
