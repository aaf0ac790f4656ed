/*
 * Retrofit POST of a string body to the root-relative /attribute/android path with caller-supplied
 * headers; the leading slash resolves from the host root.
 */
package com.valderia.core.network.routers;

import com.valderia.core.network.SDKServerResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import java.util.Map;

public interface AttributeRequest {
	
	@POST("/attribute/android")
	Call<SDKServerResponse> attribute(@HeaderMap Map<String, String> headers, @Body String eventData);
	
}
