package com.weldevik.xinyin.mooddiary;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.valderia.core.config.ApplicationContextHolder;

import java.lang.ref.WeakReference;

/**
 * The app's Application. It keeps the resumed activity in topActivity, which WechatSDKManager reads
 * to tell whether the pay entry activity is on top.
 */
public class XingyinApplication extends Application {
    public WeakReference<Activity> topActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // The SDK reads its config through this context, even before the Dart side's init.
        ApplicationContextHolder.holdContext(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
