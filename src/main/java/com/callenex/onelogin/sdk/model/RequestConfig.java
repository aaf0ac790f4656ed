package com.callenex.onelogin.sdk.model;

/**
 * What the config request is built from: the app's id, its key (the secret that signs) and the
 * auth code that the signature covers.
 */
public class RequestConfig {
    private String appid;
    private String appkey;
    private String authcode;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getAuthcode() {
        return authcode;
    }

    public void setAuthcode(String authcode) {
        this.authcode = authcode;
    }
}
