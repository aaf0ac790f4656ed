package com.callenex.onelogin.sdk.model;

/**
 * The app's operator config as the config server answers it ({"appId": …, "appKey": …}); fastjson
 * fills it through the setters.
 */
public class AppConfigBean {
    private String appId;
    private String appKey;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
