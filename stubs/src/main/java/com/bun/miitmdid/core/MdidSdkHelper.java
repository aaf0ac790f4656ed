// Stand-in for the device OAID service's SDK (MSA), which no registry serves. There is no vendor
// identity service on this machine and no authority to check an app's certificate: every
// certificate is refused, and InitSdk answers with the SDK's error code for that. It never calls
// the listener itself.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {
    static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;
    static final int INIT_ERROR_CERT_ERROR = 1008616;

    public static boolean InitCert(Context context, String cert) {
        return false;
    }

    public static void setGlobalTimeout(long timeoutMillis) {
    }

    public static int InitSdk(Context context, boolean isDebug, boolean initOaid, boolean initVaid,
                              boolean initAaid, IIdentifierListener listener) {
        return INIT_ERROR_CERT_ERROR;
    }

    public static int InitSdk(Context context, boolean isDebug, IIdentifierListener listener) {
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
