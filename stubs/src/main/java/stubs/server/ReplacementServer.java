// Replacement for the servers the code talks to, which can't be had here: one small HTTP server on
// loopback (the JDK's own), with a handler per service under its own path. Each handler does the
// service's real work (storing, verifying, decrypting) and gives no canned answers.
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class ReplacementServer {
    private final HttpServer server;
    /**
     * The analytics service: it keeps the events it receives.
     */
    public final AnalyticsHandler analytics = new AnalyticsHandler();

    /**
     * Binds a free port on loopback and registers each service's handler; start() serves them.
     */
    public ReplacementServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        handle("/clientlog/", analytics);
        handle("/time", analytics);
        handle("/ocl/", new OneLoginHandler());
        AttributionHandler attribution = new AttributionHandler();
        handle("/init", attribution);
        handle("/attribute/", attribution);
        handle("/sts", new StsHandler());
        handle("/", new OssHandler());
    }

    /**
     * Serves handler for every request whose path starts with pathPrefix.
     */
    public void handle(String pathPrefix, HttpHandler handler) {
        server.createContext(pathPrefix, handler);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * "http://127.0.0.1:port", without a slash at the end.
     */
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void replyJson(HttpExchange exchange, int status, String json) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers in the shape the SDK's SDKServerResponse reads: {"state": {"code", "msg"}, "data"}.
     */
    public static void replySdkResponse(HttpExchange exchange, int code, String msg, String data) throws IOException {
        JsonObject state = new JsonObject();
        state.addProperty("code", code);
        state.addProperty("msg", msg);
        JsonObject response = new JsonObject();
        response.add("state", state);
        response.addProperty("data", data);
        replyJson(exchange, 200, response.toString());
    }
}
