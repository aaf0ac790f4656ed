/*
 * Deprecated registry of service base URLs that routes most lookups through the private GetHost
 * interface, backed by either DebugHost or ReleaseHost. Hosts live in mutable static fields; the
 * static initializer installs ReleaseHost, and reSetHost swaps in a new DebugHost or ReleaseHost.
 * Each Retrofit getter builds a new Retrofit with a Gson converter and Retrofit's default client,
 * reading its base URL when called. The analytics getters read the static fields directly, so
 * debug mode does not change them.
 */
package com.valderia.core.network;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import com.valderia.core.utils.LogUtil;

@Deprecated
public class UrlManager {

	/**
	 * Prefix for the host-selection log lines.
	 */
	private final static String TAG  = UrlManager.class.getName();
	private static GetHost hostContainer;

	public static Retrofit getAccountRetrofit() {
		return new Retrofit.Builder()
				.baseUrl(getHost().getAccountHost())
				.addConverterFactory(GsonConverterFactory.create())
				.build();
	}

	public static Retrofit getAddictionHost() {
		return new Retrofit.Builder()
				.baseUrl(getHost().getAddictionHost())
				.addConverterFactory(GsonConverterFactory.create())
				.build();
	}

	public static Retrofit getAdsRetrofit() {
		return new Retrofit.Builder().baseUrl(getHost().getAdsHost()).addConverterFactory(GsonConverterFactory.create()).build();
	}


	public static Retrofit getAnalysisRetrofit() {
		// Bypasses the holder, so debug and release return the same analytics host.
		return new Retrofit.Builder().baseUrl(getAnalyzeHost()).addConverterFactory(GsonConverterFactory.create()).build();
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
		return new Retrofit.Builder().baseUrl(getHost().getAttribute()).addConverterFactory(GsonConverterFactory.create()).build();
	}

	public static Retrofit getConfigRetrofit() {

		return new Retrofit.Builder().baseUrl(getHost().getConfigHost()).addConverterFactory(GsonConverterFactory.create()).build();
	}

	public static Retrofit getCustomerHost2() {

		return new Retrofit.Builder()
				.baseUrl(getHost().getCustomerHost())
				.addConverterFactory(GsonConverterFactory.create())
				.build();
	}

	/**
	 * Not null after class initialization, because the static block assigns ReleaseHost.
	 */
	private static GetHost getHost() {

		return hostContainer;
	}

	public static Retrofit getOriginRetrofit() {
		return new Retrofit.Builder()
				.baseUrl(getHost().getHost())
				.addConverterFactory(GsonConverterFactory.create())
				.build();
	}

	public static Retrofit getPurchaseRetrofit() {
		return new Retrofit.Builder()
				.baseUrl(getHost().getPurchaseHost())
				.addConverterFactory(GsonConverterFactory.create())
				.build();
	}

	public static Retrofit getRankQueryRetrofit() {

		return new Retrofit.Builder()
				.baseUrl(getHost().getRankQuery())
				.addConverterFactory(GsonConverterFactory.create())
				.build();
	}

	/**
	 * getAddictionHost and getRealNameHost resolve to the same /addictionPrevent/ path in both
	 * holders.
	 */
	public static Retrofit getRealNameHost() {
		return new Retrofit.Builder()
				.baseUrl(getHost().getRealnameHost())
				.addConverterFactory(GsonConverterFactory.create())
				.build();
	}

	/**
	 * Each call creates a new holder; both branches log at error level.
	 */
	public static void reSetHost(boolean debug) {

		if (debug) {
			LogUtil.e(TAG + "---Use DebugHost");
			hostContainer = new DebugHost();
		} else {
			LogUtil.e(TAG + "---Use ReleaseHost");
			hostContainer = new ReleaseHost();
		}
	}

	/**
	 * Both holders return attReleaseHost, so this host applies in either mode, but the
	 * reSetHost(false) call also switches a debug setup back to release.
	 */
	public static void setATTHost(String ATTHost) {
		attReleaseHost = ATTHost;
		reSetHost(false);
	}

	public static void setAdsHost(String host) {

		adsHost = host;
		reSetHost(false);
	}

	/**
	 * Unlike the other setters, this one leaves the current holder in place.
	 */
	public static void setAnalyzeFlow(String analysisFlow) {
		analyzeFlow = analysisFlow;
	}

	public static void setAnalyzeHost(String analysisHost) {
		analyzeHost = analysisHost;
		reSetHost(false);
	}

	public static void setSdkHost(String host) {
		sdkHost = host;
		reSetHost(false);
	}

	/**
	 * Uses fixed test hosts for the API paths and customer service, but ads and attribution still
	 * come from the shared static fields.
	 */
	private static class DebugHost implements GetHost {

		private static final String adsDebugHost      = "https://ads-test.example";
		private static final String customerDebugHost = "https://customer-test.example";
		private static final String DEBUG_HOST   = "https://sdk-api-test.example";

		@Override
		public String getAccountHost() {

			// Paths end in '/' because Retrofit rejects a base URL whose path does not end in a
			// slash.
			return DEBUG_HOST + "/account/";
		}

		@Override
		public String getAddictionHost() {

			return DEBUG_HOST + "/addictionPrevent/";
		}

		@Override
		public String getAdsHost() {
			return adsHost;
		}

		@Override
		public String getAttribute() {
			return attReleaseHost;
		}

		@Override
		public String getConfigHost() {

			return DEBUG_HOST + "/config/";
		}

		@Override
		public String getCustomerHost() {

			return customerDebugHost;
		}

		@Override
		public String getHost() {
			return DEBUG_HOST + "/";
		}

		@Override
		public String getPurchaseHost() {

			return DEBUG_HOST + "/pay/";
		}

		@Override
		public String getRankQuery() {

			return DEBUG_HOST + "/rank/";
		}

		@Override
		public String getRealnameHost() {

			return DEBUG_HOST + "/addictionPrevent/";
		}

	}

	private interface GetHost {

		String getAccountHost();

		String getAddictionHost();

		String getAdsHost();

		String getAttribute();

		String getConfigHost();

		String getCustomerHost();

		String getHost();

		String getPurchaseHost();

		String getRankQuery();

		String getRealnameHost();

	}

	private static class ReleaseHost implements GetHost {

		@Override
		public String getAccountHost() {

			return sdkHost + "/account/";
		}

		@Override
		public String getAddictionHost() {

			return sdkHost + "/addictionPrevent/";
		}

		@Override
		public String getAdsHost() {
			return adsHost;
		}

		@Override
		public String getAttribute() {
			return attReleaseHost;
		}

		@Override
		public String getConfigHost() {

			return sdkHost + "/config/";
		}

		@Override
		public String getCustomerHost() {

			// The customer host comes from its own field, which this class gives no setter.
			return customerHost;
		}

		@Override
		public String getHost() {

			return sdkHost + "/";
		}

		@Override
		public String getPurchaseHost() {

			return sdkHost + "/pay/";
		}

		@Override
		public String getRankQuery() {

			return sdkHost + "/rank/";
		}

		@Override
		public String getRealnameHost() {

			return sdkHost + "/addictionPrevent/";
		}

	}

	/**
	 * Declared after the methods but initialized, in textual order, before the static block below
	 * runs.
	 */
	private static String adsHost = "https://ads.example";
	private static String analyzeFlow      = "light_client_log";
	private static String analyzeHost      = "https://analytics.example";
	private static String attReleaseHost = "https://attribution.example";
	
	private static String customerHost = "https://customer.example";
	private static String sdkHost      = "https://sdk-api.example";

	static {

		LogUtil.e(TAG + "---Use ReleaseHost");
		hostContainer = new ReleaseHost();
	}

}
