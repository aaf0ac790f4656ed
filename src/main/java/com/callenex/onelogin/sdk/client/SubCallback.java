package com.callenex.onelogin.sdk.client;

/**
 * The one answer of a login client call: whether it succeeded, and its text (a message, or the
 * server's or operator's JSON).
 */
public interface SubCallback {
    void onResult(boolean flag, String msg);
}
