/*
 * Singleton that runs Retrofit calls either on the caller's thread or on a pooled thread with
 * retries, reporting through Callback or its RetryCallback extension. It also stores a map of
 * global headers, accepting only non-blank keys and values.
 */
package com.valderia.core.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SDKRetrofitHelper {

	private final ThreadPoolExecutor executor;

	private final Map<String, String> globalHeader = new HashMap<>();

	private SDKRetrofitHelper() {

		// Two core threads are prestarted; with a SynchronousQueue a task that finds no idle
		// thread gets a new one, and extra threads exit after 60 idle seconds.
		executor = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>());
		executor.prestartAllCoreThreads();
	}

	public static SDKRetrofitHelper getInstance() {

		return SDKRetrofitHelper.Instance.instance;
	}

	private boolean isEmptyString(String string) {

		return string == null || string.trim().length() == 0;
	}

	public static boolean isSucceedState(SDKServerResponseState state) {

		if (state == null) {
			return false;
		}
		// Code 0 means success; a null state counts as failure.
		return state.getCode() == 0;
	}

	public SDKRetrofitHelper addGlobalHeader(String key, String val) {

		if (!isEmptyString(key) && !isEmptyString(val)) {
			globalHeader.put(key, val);
		}
		return this;
	}

	public Map<String, String> getGlobalHeader() {

		return globalHeader;
	}

	public SDKRetrofitHelper removeGlobalHeader(String key) {

		if (!isEmptyString(key)) {
			globalHeader.remove(key);
		}
		return this;
	}

	/**
	 * Only thrown exceptions are retried; any Response, including HTTP errors, goes to onResponse.
	 * Total attempts equal maxRetryCount, with a minimum of one: with 3, attempts 1 and 2 fail to
	 * onRetryFailure and attempt 3 fails to onFailure.
	 */
	public <T> void retryEnqueue(Call<T> call, final RetryCallback<T> callback, final int maxRetryCount) {

		if(call == null) {
			return;
		}
		
		executor.execute(new Runnable() {

			public void run() {

				int available = maxRetryCount > 0 ? maxRetryCount : 0;
				int count = 1;
				long delay = 0;
				Call<T> currentCall = call;
				do {
					// Cloned before executing because a Retrofit Call can run only once; the clone
					// serves the next attempt.
					Call<T> nextCall = currentCall.clone();
					Response<T> response = null;
					try {
						response = currentCall.execute();
					} catch (Throwable e) {
						if (count >= available) {
							if (callback != null) {
								callback.onFailure(currentCall, e);
							}
							break;
						}

						if (callback != null) {
							callback.onRetryFailure(currentCall, e, count);
							delay = callback.onRetryDelay(count);
						}

						// Negative delays become zero; without a callback the delay stays 0.
						delay = delay < 0 ? 0 : delay;
						count++;
						try {
							Thread.sleep(delay);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						currentCall = nextCall;
						continue;
					}
					if (response == null) {
						continue;
					}
					if (callback != null) {
						callback.onResponse(currentCall, response);
					}
					break;
				} while (true);
			}
		});
	}

	/**
	 * Blocks the calling thread and calls the callback on that same thread.
	 */
	public <T> void syncEnqueue(Call<T> call, Callback<T> callback) {

		Response<T> resp = null;
		try {
			resp = call.execute();
		} catch (Throwable e) {
			if (callback != null) {
				callback.onFailure(call, e);
			}
			return;
		}
		if (resp != null) {
			if (callback != null) {
				callback.onResponse(call, resp);
			}
		}
	}

	public static interface RetryCallback<T> extends Callback<T> {

		void onRetryFailure(Call<T> call, Throwable t, int attempt);

		long onRetryDelay(int attempt);
	}

	private final static class Instance {

		private final static SDKRetrofitHelper instance = new SDKRetrofitHelper();

	}
}
