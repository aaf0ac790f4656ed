/*
 * Keeps the analytics host, the analytics flow name and the attribution host as mutable static
 * strings. They start from built-in defaults, which the class initializer replaces with any
 * non-blank value read from SDKConfigManager. URL getters join these strings at call time, and
 * both Retrofit factories build a fresh OkHttpClient and Retrofit on every call, with a Gson
 * converter and body logging. reSetHost(true) restores the defaults, while reSetHost(false)
 * reapplies only the non-blank config values and leaves the rest as they were. A Retrofit built
 * earlier keeps the base URL it was given, so host changes affect only later builds.
 */
package com.valderia.core.network;

import com.valderia.core.config.ApplicationContextHolder;
import com.valderia.core.config.SDKConfigManager;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.text.StringUtil;

import java.util.concurrent.TimeUnit;

public class CoreUrlManager {

    private static String analyzeHost = "https://analytics.example";
    private static String analyzeFlow = "light_client_log";
    private static String attReleaseHost = "https://attribution.example";

    static {
        // Each key is read twice, once for the blank test and once for the assignment; a blank
        // value keeps the default declared above.
        if (!StringUtil.isBlank(SDKConfigManager.getInstance().getStringConfig("analyze_host", ApplicationContextHolder.get()))) {
            analyzeHost = SDKConfigManager.getInstance().getStringConfig("analyze_host", ApplicationContextHolder.get());
        }
        if (!StringUtil.isBlank(SDKConfigManager.getInstance().getStringConfig("analyze_flow", ApplicationContextHolder.get()))) {
            analyzeFlow = SDKConfigManager.getInstance().getStringConfig("analyze_flow", ApplicationContextHolder.get());
        }
        if (!StringUtil.isBlank(SDKConfigManager.getInstance().getStringConfig("attribute_host", ApplicationContextHolder.get()))) {
            attReleaseHost = SDKConfigManager.getInstance().getStringConfig("attribute_host", ApplicationContextHolder.get());
        }

    }


    /**
     * Reads analyzeHost at call time, so a setAnalyzeHost or reSetHost made before this call
     * decides the base URL.
     */
    public static Retrofit getAnalysisRetrofit() {
        return getRetrofitFromUrl(analyzeHost);
    }

    public static String getAnalyzeFlow() {
        return analyzeFlow;
    }

    public static String getAnalyzeHost() {
        return analyzeHost;
    }

    public static String getAnalyzePostUrl() {
        return analyzeHost + "/clientlog/" + analyzeFlow;
    }

    public static String getAnalyzeTimeUrl() {
        return analyzeHost + "/time";
    }


    public static Retrofit getAttribute() {
        return getRetrofitFromUrl(attReleaseHost);
    }


    /**
     * Connect, read and write each time out after 30 seconds, and OkHttp retries on connection
     * failure; a new client is built on every call.
     */
    public static OkHttpClient getHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(httpLoggingInterceptor())
                .build();
    }


    public static Retrofit getRetrofitFromUrl(String url) {
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(getHttpClient())
                .build();
    }

    private static HttpLoggingInterceptor httpLoggingInterceptor() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                LogUtil.d(message);
            }
        });
        // BODY level logs request and response headers and bodies through LogUtil.d.
        return logging.setLevel(HttpLoggingInterceptor.Level.BODY);
    }

    /**
     * Unlike the debug branch, the else branch does not restore defaults: a key whose config is
     * blank keeps any value set earlier by a setter.
     */
    public static void reSetHost(boolean debug) {
        if (debug) {
            analyzeHost = "https://analytics.example";
            attReleaseHost = "https://attribution.example";
            analyzeFlow = "light_client_log";
        } else {
            if (!StringUtil.isBlank(SDKConfigManager.getInstance().getStringConfig("analyze_host", ApplicationContextHolder.get()))) {
                analyzeHost = SDKConfigManager.getInstance().getStringConfig("analyze_host", ApplicationContextHolder.get());
            }
            if (!StringUtil.isBlank(SDKConfigManager.getInstance().getStringConfig("analyze_flow", ApplicationContextHolder.get()))) {
                analyzeFlow = SDKConfigManager.getInstance().getStringConfig("analyze_flow", ApplicationContextHolder.get());
            }
            if (!StringUtil.isBlank(SDKConfigManager.getInstance().getStringConfig("attribute_host", ApplicationContextHolder.get()))) {
                attReleaseHost = SDKConfigManager.getInstance().getStringConfig("attribute_host", ApplicationContextHolder.get());
            }
        }
    }


    public static void setATTHost(String ATTHost) {
        attReleaseHost = ATTHost;
    }

    public static void setAnalyzeFlow(String analyzeFlow) {
        CoreUrlManager.analyzeFlow = analyzeFlow;
    }

    public static void setAnalyzeHost(String analyzeHost) {
        CoreUrlManager.analyzeHost = analyzeHost;
    }

}
