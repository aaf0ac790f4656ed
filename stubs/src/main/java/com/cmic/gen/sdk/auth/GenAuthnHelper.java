// Stand-in for the operator sign-in service (its SDK is served by no registry), with the members
// the login client calls. It reads the device's SIM (operator, own number) and connectivity and
// answers as the operator does: with a SIM and mobile data, resultCode 103000 and a token, which
// carries the operator app id and the device's number ("appId:number" in URL-safe Base64) for the
// login server to resolve; else the operator's error code. It shows no authorization page.
package com.cmic.gen.sdk.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GenAuthnHelper {
    private static GenAuthnHelper instance;
    private Context context;

    public static synchronized GenAuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GenAuthnHelper();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * operatortype: 0 unknown, 1 China Mobile, 2 China Unicom, 3 China Telecom (from the SIM's
     * MCC and MNC); networktype: 0 none, 1 mobile data, 2 Wi-Fi, 3 both.
     */
    public JSONObject getNetworkType(Context context) throws JSONException {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int operatorType = 0;
        switch (String.valueOf(telephony.getSimOperator())) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                operatorType = 1;
                break;
            case "46001": case "46006": case "46009":
                operatorType = 2;
                break;
            case "46003": case "46005": case "46011":
                operatorType = 3;
                break;
        }
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        int networkType = (mobile != null && mobile.isConnected() ? 1 : 0) + (wifi != null && wifi.isConnected() ? 2 : 0);
        return new JSONObject().put("operatortype", operatorType).put("networktype", networkType);
    }

    public void setAuthThemeConfig(GenAuthThemeConfig config) {
        // No page is shown, so the theme is not used.
    }

    /**
     * The answer comes at once, so no wait can run over.
     */
    public void setOverTime(long overTime) {
    }

    public void loginAuth(String appId, String appKey, GenTokenListener listener) {
        answer(appId, appKey, listener, true);
    }

    /**
     * Pre-fetches the number: the answer shows it masked as securityphone, with no token.
     */
    public void getPhoneInfo(String appId, String appKey, GenTokenListener listener) {
        answer(appId, appKey, listener, false);
    }

    public void quitAuthActivity() {
        // No authorization page is open.
    }

    public void delScrip() {
        // Each answer is worked out anew, so no pre-fetched credential is kept.
    }

    private void answer(String appId, String appKey, GenTokenListener listener, boolean login) {
        int code = 103000;
        String desc = "成功";
        JSONObject json = new JSONObject();
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = telephony.getLine1Number();
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                code = 102203;
                desc = "输入参数错误";
            } else if (TextUtils.isEmpty(telephony.getSimOperator()) || TextUtils.isEmpty(number)) {
                code = 200010;
                desc = "无法识别sim卡或没有sim卡";
            } else if ((getNetworkType(context).getInt("networktype") & 1) == 0) {
                code = 102103;
                desc = "未开启数据网络";
            } else if (login) {
                json.put("token", Base64.getUrlEncoder().withoutPadding()
                        .encodeToString((appId + ":" + number).getBytes(StandardCharsets.UTF_8)));
            } else {
                json.put("securityphone", number.replaceFirst("^(\\d{3})\\d{4}", "$1****"));
            }
            json.put("resultCode", String.valueOf(code)).put("desc", desc);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onGetTokenComplete(code, json);
    }
}
