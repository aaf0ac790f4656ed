package com.valderia.core.func.analysis.exception;

import android.util.Log;

/**
 * A failed analytics call, with the detail of its cause.
 */
public class ApiException extends Exception {

    public ApiException(String message, String detail) {
        super(message + "\n" + detail);
    }

    public static ApiException getJsonException(String message, String detail) {
        return new ApiException("json error: " + message, detail);
    }

    public static String getString(Throwable e) {
        return Log.getStackTraceString(e);
    }
}
