// Replacement for the one-click login server (POST /ocl/getConfigs_v2 and /ocl/getMobile_v2), which
// can't be had here. It knows the apps given to addApp. Both calls first check the form's
// signature, the MD5 of the app's secret (its appKey), the timestamp and the auth code or token,
// as app.config.LoginRequester builds it. getConfigs_v2 answers the app's operator config
// {"appId", "appKey"}; getMobile_v2 answers {"mobile"}, the number that the token carries. Tokens
// are what the operator stand-in (com.cmic.gen.sdk.auth.GenAuthnHelper) issues: "appId:number" in
// URL-safe Base64, with the operator app id that this app's config gave out.
package stubs.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.valderia.core.utils.encrypt.MD5Util;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OneLoginHandler implements HttpHandler {
    /**
     * appid -> {appKey (the secret the app signs with), auth code, operator app id, operator app key}.
     */
    private static final Map<String, String[]> apps = new ConcurrentHashMap<>();

    public static void addApp(String appId, String appKey, String authCode, String operatorAppId, String operatorAppKey) {
        apps.put(appId, new String[]{appKey, authCode, operatorAppId, operatorAppKey});
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ReplacementServer.readBody(exchange), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        boolean mobile = path.equals("/ocl/getMobile_v2");
        String[] app = apps.get(String.valueOf(form.get("appid")));
        if (!mobile && !path.equals("/ocl/getConfigs_v2")) {
            ReplacementServer.replyJson(exchange, 404, "{\"error\":\"no such call\"}");
        } else if (app == null) {
            ReplacementServer.replyJson(exchange, 404, "{\"error\":\"unknown appid\"}");
        } else if (!MD5Util.getMD5String(app[0] + form.get("timestamp") + (mobile ? form.get("token") : app[1]))
                .equals(form.get("signature"))) {
            ReplacementServer.replyJson(exchange, 403, "{\"error\":\"signature error\"}");
        } else if (!mobile) {
            ReplacementServer.replyJson(exchange, 200, new JSONObject().fluentPut("appId", app[2]).fluentPut("appKey", app[3]).toJSONString());
        } else {
            String[] carried = {};
            try {
                carried = new String(Base64.getUrlDecoder().decode(form.get("token")), StandardCharsets.UTF_8).split(":");
            } catch (RuntimeException e) {
                // Not a token the operator issued.
            }
            if (carried.length == 2 && carried[0].equals(app[2])) {
                ReplacementServer.replyJson(exchange, 200, new JSONObject().fluentPut("mobile", carried[1]).toJSONString());
            } else {
                ReplacementServer.replyJson(exchange, 403, "{\"error\":\"token invalid\"}");
            }
        }
    }
}
