// Replacement for the analytics server, which can't be had here. GET /time answers the server's own
// clock in seconds. POST /clientlog/{flow} checks the "sign" header as the app's HeaderManager
// builds it (the sorted headers and the body, then the shared secret, MD5), then keeps and prints
// every event of the uploaded array. Answers take the SDKServerResponse shape
// {"state":{"code","msg"},"data"}, code 0 for success.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AnalyticsHandler implements HttpHandler {
    /**
     * The secret the app signs with.
     */
    static final String SIGN_SECRET = "YOUR_SIGN_SECRET";

    private final List<JsonObject> events = Collections.synchronizedList(new ArrayList<JsonObject>());

    /**
     * Every event received so far, in arrival order.
     */
    public List<JsonObject> events() {
        return events;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/time")) {
            ReplacementServer.replySdkResponse(exchange, 0, "ok", String.valueOf(System.currentTimeMillis() / 1000));
            return;
        }
        String body = new String(ReplacementServer.readBody(exchange), StandardCharsets.UTF_8);
        Headers headers = exchange.getRequestHeaders();
        if (!sign(headers, body).equals(headers.getFirst("sign"))) {
            ReplacementServer.replySdkResponse(exchange, 1, "sign mismatch", "");
            return;
        }
        JsonArray uploaded = JsonParser.parseString(body).getAsJsonArray();
        for (JsonElement element : uploaded) {
            JsonObject event = element.getAsJsonObject();
            events.add(event);
            System.out.println("analytics event " + event.get("ev").getAsString() + " " + event);
        }
        ReplacementServer.replySdkResponse(exchange, 0, "ok", String.valueOf(uploaded.size()));
    }

    private static String sign(Headers headers, String body) {
        Map<String, String> params = new TreeMap<>();
        for (String name : new String[]{"game-id", "package-name", "device-id", "system"}) {
            params.put(name, headers.getFirst(name));
        }
        params.put("_body", body);
        String token = headers.getFirst("session-token");
        if (token != null && !token.isEmpty()) {
            params.put("session-token", token);
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            text.append(param.getKey()).append('=').append(param.getValue()).append('&');
        }
        text.append("secret=").append(SIGN_SECRET);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
