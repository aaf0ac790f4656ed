/*
 * Retrofit GET to the root-relative /init path with no query, carrying only caller-supplied
 * headers.
 */
package com.valderia.core.network.routers;

import com.valderia.core.network.SDKServerResponse;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;

import java.util.Map;

public interface AttributeInitRequest {
    @GET("/init")
    Call<SDKServerResponse> init(@HeaderMap Map<String, String> headers);
}
