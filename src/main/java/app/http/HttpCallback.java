package app.http;

import okhttp3.Callback;

/**
 * What HttpHelper.post enqueues: OkHttp's callback for one login request.
 */
public interface HttpCallback extends Callback {
}
