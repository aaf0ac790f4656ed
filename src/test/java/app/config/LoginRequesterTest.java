/*
 * Checks that LoginRequester's config and phone-number requests, pointed at a local
 * ReplacementServer, come back with the server's signature error when signed with the wrong auth
 * code or secret. The server knows one app. Each answer is taken from a queue the callback fills,
 * waiting up to five seconds, since it arrives on another thread.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import app.http.HttpHelper;

import com.callenex.onelogin.sdk.client.SubCallback;
import com.callenex.onelogin.sdk.model.RequestConfig;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.OneLoginHandler;
import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class LoginRequesterTest {

    @Test
    public void theServerRefusesRequestsSignedWithAnotherSecretOrAuthCode() throws Exception {
        ReplacementServer server = new ReplacementServer();
        server.start();
        LoginRequester.CONFIGS_URL = server.baseUrl() + "/ocl/getConfigs_v2";
        LoginRequester.MOBILE_URL = server.baseUrl() + "/ocl/getMobile_v2";
        // The registered auth code differs from the OTHER_CODE sent below, so in the first request
        // only the auth code is wrong.
        OneLoginHandler.addApp("mood", "moodSecret", "YOUR_AUTH_CODE", "300012", "operatorKey");
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        SubCallback callback = new SubCallback() {
            @Override
            public void onResult(boolean flag, String msg) {
                answers.add(msg);
            }
        };
        RequestConfig config = new RequestConfig();
        config.setAppid("mood");
        config.setAppkey("moodSecret");
        config.setAuthcode("OTHER_CODE");
        // A timeout of 7 shows up below as a 7000 ms connect timeout on the shared HTTP client, so
        // the setting is in seconds.
        LoginConfigManager.getInstance().setTimeout(7);
        LoginRequester.requestConfigs(config, callback);
        assertEquals("{\"error\":\"signature error\"}", answers.poll(5, TimeUnit.SECONDS));
        assertEquals(7000, HttpHelper.client.connectTimeoutMillis());
        // Here the secret is wrong instead of the auth code.
        LoginRequester.requestPhoneNumber("mood", "otherSecret", "token", callback);
        assertEquals("{\"error\":\"signature error\"}", answers.poll(5, TimeUnit.SECONDS));
        server.stop();
    }
}
