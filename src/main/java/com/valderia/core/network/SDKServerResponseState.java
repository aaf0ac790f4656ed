package com.valderia.core.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state part of a server answer: code 0 is success, msg tells why otherwise.
 */
public class SDKServerResponseState {
    int code;
    String msg = "";

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("code", code);
        object.put("msg", msg);
        return object;
    }
}
