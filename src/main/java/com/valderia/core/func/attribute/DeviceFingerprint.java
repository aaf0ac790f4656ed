/*
 * Holds seven device-describing strings that all start as empty strings and are filled either
 * through the setters or by fromJson, which reads them from a JSON object keyed by short codes.
 * Because the constructor is private, outside code can only get instances from fromJson.
 */
package com.valderia.core.func.attribute;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备指纹
 */
public class DeviceFingerprint {
    private String carrier = "";//运营商
    private String wifiMac = "";//wifi mac地址
    private String phoneId = "";
    private String androidId = "";
    private String serial = "";
    private String features = "";
    private String userAgent = "";

    private DeviceFingerprint() {
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getFeatures() {
        return features;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    /**
     * Reads the keys in a fixed order, and getString throws JSONException on a missing key; the
     * exception is swallowed, so fields read before the failing key keep their parsed values and
     * the rest stay empty. Example: {"ao":"x","ca":"y"} gives androidId "x" and carrier "y", then
     * stops at "ft", leaving the other five fields as "". Text that is not valid JSON returns an
     * instance with every field empty.
     */
    public static DeviceFingerprint fromJson(String jsosn){
        DeviceFingerprint fp = new DeviceFingerprint();
        try {
            JSONObject obj = new JSONObject(jsosn);
            fp.setAndroidId(obj.getString("ao"));
            fp.setCarrier(obj.getString("ca"));
            fp.setFeatures(obj.getString("ft"));

            fp.setPhoneId(obj.getString("pi"));
            fp.setSerial(obj.getString("se"));
            fp.setUserAgent(obj.getString("userAgent"));

            fp.setWifiMac(obj.getString("wg"));
        } catch (JSONException exception) {

        }

        return fp;

    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public String getSerial() {
        return serial;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
