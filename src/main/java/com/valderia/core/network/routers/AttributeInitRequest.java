package com.valderia.core.network.routers;

import com.valderia.core.network.SDKServerResponse;
import com.valderia.core.network.retrofit2.Call;
import com.valderia.core.network.retrofit2.http.GET;
import com.valderia.core.network.retrofit2.http.HeaderMap;

import java.util.Map;

public interface AttributeInitRequest {
    /**
     * The leading slash resolves against the host root and drops any path in the base URL.
     */
    @GET("/init")
    Call<SDKServerResponse> init(@HeaderMap Map<String, String> headers);
}
