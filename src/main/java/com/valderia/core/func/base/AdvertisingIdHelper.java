package com.valderia.core.func.base;

import android.content.Context;

/**
 * The Google advertising id (GAID) of the device, read through AdvertisingIdClient. getId blocks,
 * so it must not run on the main thread.
 */
public class AdvertisingIdHelper {

    private final Context context;

    private AdvertisingIdHelper(Context context) {
        this.context = context;
    }

    public static AdvertisingIdHelper obtain(Context context) {
        return new AdvertisingIdHelper(context.getApplicationContext());
    }

    public String getId() throws Exception {
        return AdvertisingIdClient.fetchAdInfo(context).getAdId();
    }
}
