// Replacement for the OSS object storage service, which can't be had here. The OSS SDK, pointed at an
// endpoint on this machine (an IP address), asks path-style: PUT /<bucket>/<key> stores the object
// (PutObject) and GET /<bucket>/<key> reads it back (GetObject). A PutObject is answered as the
// service does: status 200, the ETag (the content's MD5, upper-case hex in quotes) and a request id.
// When it carries the upload callback (headers x-oss-callback and x-oss-callback-var, Base64 JSON),
// the callback body's ${...} variables are filled, the body is posted to the callback URL and that
// answer is returned as the PutObject's body. POST /oss-callback is a callback receiver on this
// server: it answers a JSON with the body it received.
package stubs.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OssHandler implements HttpHandler {
    /**
     * An object as the service keeps it.
     */
    public static class StoredObject {
        public final String bucket;
        public final String key;
        public final String contentType;
        public final byte[] bytes;
        public final String etag;

        StoredObject(String bucket, String key, String contentType, byte[] bytes, String etag) {
            this.bucket = bucket;
            this.key = key;
            this.contentType = contentType;
            this.bytes = bytes;
            this.etag = etag;
        }
    }

    /**
     * "bucket/key" -> the object.
     */
    private static final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    /**
     * The object stored under key in bucket, or null.
     */
    public static StoredObject object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = ReplacementServer.readBody(exchange);
        exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        if (path.equals("/oss-callback") && method.equals("POST")) {
            ReplacementServer.replyJson(exchange, 200, new JSONObject().fluentPut("Status", "OK")
                    .fluentPut("received", new String(body, StandardCharsets.UTF_8)).toJSONString());
            return;
        }
        String[] bucketAndKey = path.substring(1).split("/", 2);
        if (bucketAndKey.length < 2 || bucketAndKey[1].isEmpty()) {
            error(exchange, 400, "InvalidArgument", "A bucket and an object key are needed.");
        } else if (method.equals("PUT")) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            StoredObject object = new StoredObject(bucketAndKey[0], bucketAndKey[1],
                    contentType == null ? "application/octet-stream" : contentType, body, "\"" + md5Hex(body) + "\"");
            objects.put(path.substring(1), object);
            System.out.println("oss stored bucket " + object.bucket + " key " + object.key + " size "
                    + body.length + " content type " + object.contentType);
            exchange.getResponseHeaders().set("ETag", object.etag);
            String callback = exchange.getRequestHeaders().getFirst("x-oss-callback");
            if (callback == null) {
                ReplacementServer.reply(exchange, 200, "application/xml", new byte[0]);
            } else {
                callBack(exchange, object, callback, exchange.getRequestHeaders().getFirst("x-oss-callback-var"));
            }
        } else if (method.equals("GET") && objects.containsKey(path.substring(1))) {
            StoredObject object = objects.get(path.substring(1));
            exchange.getResponseHeaders().set("ETag", object.etag);
            ReplacementServer.reply(exchange, 200, object.contentType, object.bytes);
        } else if (method.equals("GET")) {
            error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
        } else {
            error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    /**
     * Fills the callback body with the object's and the request's variables, posts it to the
     * callback URL and answers the PutObject with that answer, or with the service's
     * CallbackFailed (status 203) when the callback server can't be reached or doesn't answer 200.
     */
    private static void callBack(HttpExchange exchange, StoredObject object, String callbackHeader, String varHeader) throws IOException {
        JSONObject callback = JSONObject.parseObject(new String(Base64.getDecoder().decode(callbackHeader), StandardCharsets.UTF_8));
        String body = callback.getString("callbackBody")
                .replace("${bucket}", object.bucket).replace("${object}", object.key)
                .replace("${etag}", object.etag.replace("\"", "")).replace("${size}", String.valueOf(object.bytes.length))
                .replace("${mimeType}", object.contentType);
        if (varHeader != null) {
            JSONObject vars = JSONObject.parseObject(new String(Base64.getDecoder().decode(varHeader), StandardCharsets.UTF_8));
            for (String name : vars.keySet()) {
                body = body.replace("${" + name + "}", vars.getString(name));
            }
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(callback.getString("callbackUrl")).openConnection();
            connection.setDoOutput(true);
            String bodyType = callback.getString("callbackBodyType");
            connection.setRequestProperty("Content-Type", bodyType == null ? "application/x-www-form-urlencoded" : bodyType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("callback answered " + connection.getResponseCode());
            }
            ReplacementServer.reply(exchange, 200, "application/json", connection.getInputStream().readAllBytes());
        } catch (IOException e) {
            error(exchange, 203, "CallbackFailed", "Error status : " + e.getMessage());
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + exchange.getResponseHeaders().getFirst("x-oss-request-id") + "</RequestId></Error>";
        ReplacementServer.reply(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(byte[] bytes) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
