/*
 * Carries a server reply's state, its data string and its raw text, and serializes state and data
 * to JSON in toString.
 */
package com.valderia.core.network;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKServerResponse {
    SDKServerResponseState state;
    /**
     * data and originData start as empty strings, so their getters return empty rather than null
     * until set to null.
     */
    String data = "";
    private String originData = "";

    public SDKServerResponse() {
    }

    public String getData() {
        return data;
    }

    public String getOriginData() {
        return originData;
    }

    public SDKServerResponseState getState() {
        return state;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setOriginData(String originData) {
        this.originData = originData;
    }

    public void setState(SDKServerResponseState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // A response without a state has none in the output. originData is not included in the
        // output.
        JSONObject object = new JSONObject();
        // Each put has its own try, so a failure on one key still leaves the other in the output.
        try {
            object.put("state", this.state == null ? null : this.state.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("data", this.data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

}
