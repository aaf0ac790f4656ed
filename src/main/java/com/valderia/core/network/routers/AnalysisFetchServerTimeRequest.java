/*
 * Retrofit declaration of a GET to the relative path "time", sending caller-supplied headers and
 * query parameters and returning an unexecuted call.
 */
package com.valderia.core.network.routers;

import com.valderia.core.network.SDKServerResponse;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface AnalysisFetchServerTimeRequest {
	
	@GET("time")
	Call<SDKServerResponse> fetchServerTime(@HeaderMap Map<String, String> headers, @QueryMap Map<String, String> queryParam);
}
