/*
 * Retrofit GET to the root-relative /init path with active=1 fixed in the query, carrying only
 * caller-supplied headers.
 */
package com.valderia.core.network.routers;

import com.valderia.core.network.SDKServerResponse;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;

import java.util.Map;

public interface AttributeInitActiveRequest {
	
	@GET("/init?active=1")
	Call<SDKServerResponse> init(@HeaderMap Map<String, String> headers);
}
