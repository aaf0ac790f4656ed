// Replacement for the attribution server (GET /init, POST /attribute/android), which can't be had
// here. /init (and /init?active=1, the call of an app attributed before) hands the device that the
// "puid" header names a fresh secret, {"secret"} as the data of the SDKServerResponse shape.
// /attribute/android takes {"encrypt_data"}: the SDK's JSON in AES/ECB/PKCS5 and Base64 under the key
// derived from that secret (each digit as a letter, 0 -> a ... 9 -> j, any other character as its
// char code, then the upper-case hex MD5 of that text). The device is attributed to the channel that
// its ids (android_id, oaid, imei, puid) were first attributed to, else to the channel ("adTag") it
// sends now; the answer {"channel", "new_install", "active"} is encrypted the same way. Code 0 is
// success.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AttributionHandler implements HttpHandler {
    private final SecureRandom random = new SecureRandom();
    /**
     * puid -> {the key of the secret last handed to that device, "active" when it came from /init?active=1}.
     */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    /**
     * device id -> the channel that the device was first attributed to.
     */
    private final Map<String, String> channels = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String puid = String.valueOf(exchange.getRequestHeaders().getFirst("puid"));
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/init")) {
            String secret = new BigInteger(80, random).toString(36);
            sessions.put(puid, new String[]{keyOf(secret), String.valueOf(exchange.getRequestURI().getQuery())});
            JsonObject data = new JsonObject();
            data.addProperty("secret", secret);
            ReplacementServer.replySdkResponse(exchange, 0, "ok", data.toString());
            return;
        }
        if (!path.equals("/attribute/android")) {
            ReplacementServer.replyJson(exchange, 404, "{\"error\":\"no such call\"}");
            return;
        }
        String[] session = sessions.get(puid);
        if (session == null) {
            ReplacementServer.replySdkResponse(exchange, 1, "no secret was issued to this device", "");
            return;
        }
        // Retrofit's Gson writes the body, a JSON text, as a JSON string.
        JsonElement body = JsonParser.parseString(new String(ReplacementServer.readBody(exchange), StandardCharsets.UTF_8));
        if (body.isJsonPrimitive()) {
            body = JsonParser.parseString(body.getAsString());
        }
        JsonObject sent;
        try {
            sent = JsonParser.parseString(crypt(Cipher.DECRYPT_MODE,
                    body.getAsJsonObject().get("encrypt_data").getAsString(), session[0])).getAsJsonObject();
        } catch (Exception e) {
            ReplacementServer.replySdkResponse(exchange, 2, "encrypt_data can't be decrypted", "");
            return;
        }
        System.out.println("attribution request " + sent);
        List<String> ids = new ArrayList<>();
        ids.add("puid:" + puid);
        for (String name : new String[]{"android_id", "oaid", "imei"}) {
            String id = sent.has(name) ? sent.get(name).getAsString() : "";
            if (!id.isEmpty() && !id.equals("NULL")) {
                ids.add(name + ":" + id);
            }
        }
        String channel = null;
        for (String id : ids) {
            if (channel == null) {
                channel = channels.get(id);
            }
        }
        JsonObject attribution = new JsonObject();
        attribution.addProperty("new_install", channel == null);
        if (channel == null) {
            channel = sent.get("adTag").getAsString();
        }
        for (String id : ids) {
            channels.putIfAbsent(id, channel);
        }
        attribution.addProperty("channel", channel);
        attribution.addProperty("active", "active=1".equals(session[1]));
        try {
            ReplacementServer.replySdkResponse(exchange, 0, "ok", crypt(Cipher.ENCRYPT_MODE, attribution.toString(), session[0]));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The AES key that the SDK derives from a secret of /init.
     */
    public static String keyOf(String secret) {
        StringBuilder text = new StringBuilder();
        for (char c : secret.toCharArray()) {
            if (c >= '0' && c <= '9') {
                text.append((char) ('a' + c - '0'));
            } else {
                text.append((int) c);
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES/ECB/PKCS5 under the key's bytes: Base64 text in and plain text out to decrypt, the other
     * way round to encrypt.
     */
    private static String crypt(int mode, String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
