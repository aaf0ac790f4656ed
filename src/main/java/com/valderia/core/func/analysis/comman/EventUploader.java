/*
 * Talks to the analytics server for two things. init starts a background, retried read of the
 * server clock and, on success, stores it together with the local second it arrived in; upload
 * turns a batch of Event objects into one JSON array, signs that exact text in the headers, posts
 * it on the calling thread and reports the outcome through UploadCallback. Both calls go through
 * the singleton, which shares its two volatile time fields with any reader.
 */
package com.valderia.core.func.analysis.comman;

import android.content.Context;

import com.valderia.core.func.analysis.JMData;
import com.valderia.core.network.CoreUrlManager;
import com.valderia.core.network.HeaderManager;
import com.valderia.core.network.SDKRetrofitHelper;
import com.valderia.core.network.SDKServerResponse;
import com.valderia.core.network.routers.AnalysisFetchServerTimeRequest;
import com.valderia.core.network.routers.AnalysisUploadRequest;
import com.valderia.core.utils.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONArray;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Posts batches of events to {analyzeHost}/clientlog/{analyzeFlow} with the signed headers, and
 * keeps the server clock read from {analyzeHost}/time.
 */
public class EventUploader {

    /**
     * Passed to retryEnqueue as the number of tries; together with onRetryDelay the wait grows by
     * one second per attempt.
     */
    private static final int TIME_FETCH_TRIES = 3;

    /**
     * Server clock at the last sync and the local clock at that moment, both in seconds; 0 until a
     * sync succeeds.
     */
    private volatile long serverTime;
    private volatile long localTimeAtSync;

    public interface UploadCallback {
        void onSuccess();

        void onFailure(Exception e);
    }

    public static EventUploader getInstance() {
        return UploaderHolder.INSTANCE;
    }

    /**
     * The holder class is initialized, and the instance created, on the first getInstance call, by
     * the JVM's class-initialization rule, without explicit locking.
     */
    static class UploaderHolder {
        static EventUploader INSTANCE = new EventUploader();
    }

    /**
     * Fetches the server time in the background, with up to three tries.
     */
    public void init(Context context) {
        Call<SDKServerResponse> call = CoreUrlManager.getAnalysisRetrofit().create(AnalysisFetchServerTimeRequest.class)
                .fetchServerTime(HeaderManager.getInstance().getHeadersMap(), new HashMap<String, String>());
        SDKRetrofitHelper.getInstance().retryEnqueue(call, new SDKRetrofitHelper.RetryCallback<SDKServerResponse>() {
            @Override
            public void onResponse(Call<SDKServerResponse> call, Response<SDKServerResponse> response) {
                SDKServerResponse body = response.body();
                if (body != null && SDKRetrofitHelper.isSucceedState(body.getState())) {
                    // The local second is written before serverTime, so a reader that reads
                    // serverTime first and sees the new value also sees its matching local time,
                    // as both fields are volatile.
                    localTimeAtSync = EventHelper.currentTimeSeconds();
                    serverTime = Long.parseLong(body.getData());
                } else {
                    // A missing body or a non-success state leaves both fields as they were, which
                    // is 0 if no sync has succeeded yet.
                    LogUtil.e(JMData.TAG, "fetch server time refused:" + response.code());
                }
            }

            @Override
            public void onFailure(Call<SDKServerResponse> call, Throwable t) {
                LogUtil.e(JMData.TAG, "fetch server time error:" + t);
            }

            @Override
            public void onRetryFailure(Call<SDKServerResponse> call, Throwable t, int attempt) {
                LogUtil.e(JMData.TAG, "fetch server time attempt " + attempt + " error:" + t);
            }

            @Override
            public long onRetryDelay(int attempt) {
                // Attempt 1 waits 1000 ms and attempt 2 waits 2000 ms.
                return attempt * 1000L;
            }
        }, TIME_FETCH_TRIES);
    }

    public long getServerTime() {
        return serverTime;
    }

    public long getLocalTimeAtSync() {
        return localTimeAtSync;
    }

    /**
     * Sends the events as one JSON array on the calling thread; the callback hears whether the
     * server took them.
     */
    public void upload(Context context, List<Event> events, final UploadCallback callback) {
        JSONArray array = new JSONArray();
        for (Event event : events) {
            // An empty list still goes out, as the array [].
            array.put(event.getData());
        }
        // The header signature is computed over this string and the body is built from the same
        // string, so the signed text and the sent text match.
        String json = array.toString();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Call<SDKServerResponse> call = CoreUrlManager.getAnalysisRetrofit().create(AnalysisUploadRequest.class)
                .uploadEvents(CoreUrlManager.getAnalyzeFlow(), HeaderManager.getInstance().getHeaderSign(json),
                        new HashMap<String, String>(), body);
        SDKRetrofitHelper.getInstance().syncEnqueue(call, new Callback<SDKServerResponse>() {
            @Override
            public void onResponse(Call<SDKServerResponse> call, Response<SDKServerResponse> response) {
                SDKServerResponse body = response.body();
                if (body != null && SDKRetrofitHelper.isSucceedState(body.getState())) {
                    callback.onSuccess();
                } else {
                    // A refused upload and a transport failure both reach the callback as an
                    // IOException; here the message carries the HTTP code.
                    callback.onFailure(new IOException("upload refused: HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<SDKServerResponse> call, Throwable t) {
                // The Throwable becomes the IOException's cause.
                callback.onFailure(new IOException(t));
            }
        });
    }
}
