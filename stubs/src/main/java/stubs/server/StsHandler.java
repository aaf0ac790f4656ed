// Replacement for the STS credential servers that the debug log tool asks before it uploads a log to
// OSS, which can't be had here. A GET is answered as the OSS SDK's OSSAuthCredentialsProvider reads
// it: StatusCode 200 and fresh temporary credentials (AccessKeyId, AccessKeySecret, SecurityToken),
// valid for an hour (Expiration, UTC).
package stubs.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

public class StsHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ReplacementServer.readBody(exchange);
        JSONObject credentials = new JSONObject()
                .fluentPut("StatusCode", 200)
                .fluentPut("AccessKeyId", "STS." + random())
                .fluentPut("AccessKeySecret", random())
                .fluentPut("SecurityToken", random() + random())
                .fluentPut("Expiration", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
        System.out.println("sts issued " + credentials.getString("AccessKeyId"));
        ReplacementServer.replyJson(exchange, 200, credentials.toJSONString());
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
