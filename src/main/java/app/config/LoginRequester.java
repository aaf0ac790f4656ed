/*
 * Sends signed form posts to the two login endpoints and hands each response to an
 * HttpResponseHandler wrapping the caller's callback. Each signature is built from the secret, a
 * millisecond timestamp and either the token or the auth code. The timestamp is sent too, but the
 * secret is not.
 */
package app.config;

import com.callenex.onelogin.sdk.client.SubCallback;
import com.callenex.onelogin.sdk.model.RequestConfig;

import java.util.Date;
import java.util.HashMap;

import app.http.HttpHelper;
import app.http.HttpResponseHandler;
import app.util.Signer;

/**
 * 登录接口请求类
 */
public class LoginRequester {

    /**
     * Settings: a run may point them at another login server before the first request.
     */
    public static String CONFIGS_URL = "https://api.example/ocl/getConfigs_v2";
    public static String MOBILE_URL = "https://api.example/ocl/getMobile_v2";

    /**
     * 请求本机号码接口
     */
    public static void requestPhoneNumber(String appId, String appSecret, String token,final SubCallback callback) {

        HashMap<String, String> params = new HashMap<>();
        // Epoch milliseconds as a decimal string; the same string is signed and sent, so the two
        // must stay identical.
        String timestamp = String.valueOf(new Date().getTime());
        // The order is secret, then timestamp, then token. For example, secret "s", timestamp
        // "1000" and token "t" sign "s1000t"; reordering them changes the signature.
        String signature = Signer.sign(appSecret + timestamp + token);

        params.put("appid", appId);
        params.put("signature", signature);
        params.put("token", token);
        params.put("timestamp", timestamp);
        // This endpoint gets the key "os", while requestConfigs sends "platform".
        params.put("os", "Android");

        HttpResponseHandler resHandler = new HttpResponseHandler(callback);
        HttpHelper.getInstance().post(MOBILE_URL, params, resHandler);
    }

    /**
     * 请求初始化接口
     *
     * @param config
     *            请求配置
     * @param callback
     *            回调函数
     */
    public static void requestConfigs(RequestConfig config,final SubCallback callback) {

        HashMap<String, String> params = new HashMap<>();
        String appId = config.getAppid();
        String appSecret = config.getAppkey();
        String timestamp = String.valueOf(new Date().getTime());
        String authCode = config.getAuthcode();
        // The auth code enters only the signature; it is not put into params.
        String signature = Signer.sign(appSecret+timestamp+authCode);

        params.put("appid", appId);
        params.put("signature", signature);
        params.put("timestamp", timestamp);
        params.put("platform", "Android");

        HttpResponseHandler resHandler = new HttpResponseHandler(callback);
        HttpHelper.getInstance().post(CONFIGS_URL, params, resHandler);
    }

}
