/*
 * Provides static helpers that run Runnables on the main thread, on the calling thread's looper,
 * on a given Handler, or on a shared background pool. It also builds a proxy that forwards void
 * interface calls to the main thread. The static initializer captures the main looper's thread and
 * a Handler bound to that looper. isOnMainThread compares against that thread, and runOnMainThread
 * uses the check to run inline instead of posting. createMainThreadCallback and the callback form
 * of runInBackground both route their main-thread work through runOnMainThread.
 */
package com.valderia.core.utils.app;

import android.os.Handler;
import android.os.Looper;

import com.valderia.core.utils.LogUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadUtil {
	private final static Thread mainThread;
	private final static Handler mainHandler;

	/**
	 * Three core threads, no upper bound, and a SynchronousQueue that holds nothing, so each
	 * submitted task goes to an idle thread or a new thread is created; idle threads above the
	 * core count end after 60 seconds.
	 */
	private final static ThreadPoolExecutor executor = new ThreadPoolExecutor(3, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());;
	static  {
		// One core thread is already waiting before any task is submitted.
		executor.prestartCoreThread();
		Looper mainLooper = Looper.getMainLooper();//获取主线程的looper
		mainThread = mainLooper.getThread();//获取主线程
		mainHandler = new Handler(mainLooper);//绑定主线程looper


	}

	/**
	 * Returns a proxy that implements interfaceClass; with a null interfaceClass or target it
	 * returns target unchanged, which is null for a null target.
	 */
	public static <T> T createMainThreadCallback(Class<T> interfaceClass, final T target) {
		if (interfaceClass == null) {
			LogUtil.d("createMainThreadCallback Fail, interfaceClass should not be null");
			return target;
		}

		if (target == null) {
			LogUtil.d("createMainThreadCallback Fail, interfaceClass should not be null");
			return target;
		}

		return (T) Proxy.newProxyInstance(
				interfaceClass.getClassLoader(),
				new Class[]{interfaceClass},
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
						// A non-void result is needed at once and cannot be deferred, so such
						// methods run directly on the calling thread.
						if (!method.getReturnType().equals(Void.TYPE)) {
							LogUtil.e("createMainThreadCallback Error, the returntype of " + method.getName() + " should be void");
							return method.invoke(target, args);
						}

						ThreadUtil.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								method.setAccessible(true);
								try {
									method.invoke(target, args);
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (InvocationTargetException e) {
									e.printStackTrace();
								}
							}
						});
						// Returns at once; off the main thread the real call runs later, and
						// exceptions from the target are only printed, never thrown to the caller.
						return null;
					}
				}
		);
	}

	public static boolean isOnMainThread() {
		return mainThread == Thread.currentThread();
	}

	public static void removeCallbackOnMain(Runnable runnable) {
		mainHandler.removeCallbacks(runnable);
	}

	public static void run(Runnable runnable) {
		// Posts to the calling thread's own looper, so the runnable runs later on this same
		// thread, never inline.
		new Handler(Looper.myLooper()).post(runnable);
	}

	public static void run(Runnable runnable, long delay) {
		new Handler(Looper.myLooper()).postDelayed(runnable, delay);
	}

	public static void run(Handler handler, Runnable runnable) {
		handler.post(runnable);
	}

	public static void runInBackground(Runnable runnable) {
		executor.execute(runnable);
	}

	public static void runOnMainThread(Runnable runnable) {
		// On the main thread the runnable finishes before this returns; from other threads it is
		// only queued.
		if (isOnMainThread()) {
			runnable.run();
		} else {
			mainHandler.post(runnable);
		}
	}

	public static void runInBackground(final Runnable task, final Runnable callback, final boolean onMain) {
		executor.execute(new Runnable() {
			public void run() {
				// The callback runs only after task returns normally; if task throws, the callback
				// is skipped.
				task.run();
				if (onMain) {
					runOnMainThread(callback);
				} else {
					callback.run();
				}
			}
		});
	}

	/**
	 * Always posts, even when already on the main thread, unlike the one-argument overload.
	 */
	public static void runOnMainThread(Runnable runnable, long delayMillis) {
		mainHandler.postDelayed(runnable, delayMillis);
	}

	public static void run(Handler handler, Runnable runnable, long delayMillis) {
		handler.postDelayed(runnable, delayMillis);
	}

}
