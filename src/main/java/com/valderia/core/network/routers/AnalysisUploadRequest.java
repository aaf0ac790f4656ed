/*
 * Retrofit declaration of a POST to clientlog/{analyzeFlow}, where the first argument fills that
 * path segment and the body is sent as given, together with caller-supplied headers and query
 * parameters.
 */
package com.valderia.core.network.routers;

import com.valderia.core.network.SDKServerResponse;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface AnalysisUploadRequest {
	
	@POST("clientlog/{analyzeFlow}")
	Call<SDKServerResponse> uploadEvents(@Path("analyzeFlow") String analyzeFlow, @HeaderMap Map<String, String> headers, @QueryMap Map<String, String> queryParam, @Body RequestBody requestBody);
}
