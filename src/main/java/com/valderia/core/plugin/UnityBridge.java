/*
 * Static lifecycle hooks for a Unity host activity, plus a helper that forwards a method name and
 * message to the Unity object named by UNITY_CLASS. Only creation and destruction do work. Create
 * stores the activity in a shared static field. Destroy reflectively calls a static
 * onActivityDestroy(Activity) on a UI plugin class and ignores any failure, such as that class
 * being absent. The other hooks are empty, and attaching a base context returns it unchanged.
 */
package com.valderia.core.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.IPublic;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

/**
 * unity 游戏引擎回调
 */
public class UnityBridge implements IPublic {
	/**
	 * Set only by onActivityCreate and not cleared by any method here, so it refers to the most
	 * recently created activity.
	 */
	public static Activity mActivity;
	public static final String UNITY_CLASS = "MopubManager";

	public static void callBackToUnity(String methodName, String message) {
		UnityPlayer.UnitySendMessage(UNITY_CLASS, methodName, message);
	}

	public static void onActivityCreate(final Activity activity, Bundle savedInstanceState) {
		mActivity = activity;
	}

	public static void onActivityStart(final Activity activity) {
	}

	public static void onActivityResume(final Activity activity) {
	}

	public static void onActivityPause(final Activity activity) {
	}

	public static void onActivityStop(final Activity activity) {
	}

	public static void onActivityDestroy(final Activity activity) {
		try {
			Class<?> cls = Class.forName("com.valderia.ui.plugin.UnityPlugin");
			Method m = cls.getMethod("onActivityDestroy", Activity.class);
			// The null receiver means the target is invoked as a static method; lookup or
			// invocation exceptions are swallowed, so destroy never propagates an error.
			m.invoke(null, activity);
		} catch (Exception e) {
		}
	}

	public static void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public static void onActivityBackPress(final Activity activity) {
	}

	public static void onActivityNewIntent(final Activity activity, Intent intent) {
	}

	public static void onActivityReStart(final Activity activity) {
	}

	public static Context onActivityAttachBaseContext(Context baseContext) {
		return baseContext;
	}

	public static void onConfigurationChanged(final Activity activity, Configuration newConfig) {
	}
}
