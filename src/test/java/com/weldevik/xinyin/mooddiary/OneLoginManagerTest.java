/*
 * Tests the one-login channel against a ReplacementServer whose OneLoginHandler knows the app
 * mood. setUp clears the AuthHelper and LoginConfigManager singletons and points LoginRequester's
 * URLs at the local server. It then registers the app, initialises OneLoginManager on a fresh
 * activity and gives the shadow telephony a SIM operator and line number. Each test calls init
 * first, then getOperatortype, getLoginToken or getPhoneNumber. It compares the flag and msg map
 * that comes back with what the server's config and the device number imply.
 */
package com.weldevik.xinyin.mooddiary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import app.auth.AuthHelper;
import app.config.LoginConfigManager;
import app.config.LoginRequester;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import stubs.server.OneLoginHandler;
import stubs.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OneLoginManagerTest {
    private ReplacementServer server;
    private FlutterActivity activity;

    @Before
    public void setUp() throws Exception {
        // These singletons outlive a single test, so they are cleared to drop the previous test's
        // config and token.
        AuthHelper.instance = null;
        LoginConfigManager.instance = null;
        server = new ReplacementServer();
        server.start();
        // The static URLs are rewritten so that config and mobile requests reach the local
        // handler.
        LoginRequester.CONFIGS_URL = server.baseUrl() + "/ocl/getConfigs_v2";
        LoginRequester.MOBILE_URL = server.baseUrl() + "/ocl/getMobile_v2";
        // App mood with key moodSecret is what init succeeds with, and its config app id comes
        // back as 300012.
        OneLoginHandler.addApp("mood", "moodSecret", "YOUR_AUTH_CODE", "300012", "operatorKey");
        activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        OneLoginManager.getInstance().init(activity, activity.getFlutterEngine());
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // getOperatortype answers 1 with this operator, and getPhoneNumber answers this line
        // number.
        shadowOf(telephony).setSimOperator("46000");
        shadowOf(telephony).setLine1Number("13912345678");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Calls the channel as Dart does and waits for the answer, idling the main looper meanwhile.
     */
    private Object call(String method, Object... keysAndValues) throws InterruptedException {
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        return DartSide.answer(messenger, "xingyin/one_login_native", method, DartSide.args(keysAndValues));
    }

    /**
     * Builds the flag and msg map that the channel answers with, so whole answers can be compared.
     */
    private static Map<String, Object> answer(boolean flag, String msg) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("flag", flag);
        answer.put("msg", msg);
        return answer;
    }

    @Test
    public void initWithAKnownAppAnswersSuccessAfterTheConfigRoundTrip() throws Exception {
        assertEquals(answer(true, "example login config success"), call("init", "appid", "mood", "appKey", "moodSecret"));
        // After init, the config manager holds the app id the server returned for mood.
        assertEquals("300012", LoginConfigManager.getInstance().configAppId);
    }

    @Test
    public void loginTokenThenPhoneNumberAnswersTheDevicesNumber() throws Exception {
        call("init", "appid", "mood", "appKey", "moodSecret");
        // A login token is obtained before the phone number is asked for, and the number then
        // matches the shadow line number.
        assertEquals(1, call("getOperatortype"));
        assertEquals(true, ((Map<?, ?>) call("getLoginToken")).get("flag"));
        assertEquals(answer(true, "{\"mobile\":\"13912345678\"}"), call("getPhoneNumber"));
    }

    @Test
    public void initWithAnUnknownAppidAnswersTheConfigFailure() throws Exception {
        assertEquals(answer(false, "example login config error"), call("init", "appid", "other", "appKey", "moodSecret"));
    }

    @Test
    public void phoneNumberBeforeAnyLoginAnswersTokenEmpty() throws Exception {
        call("init", "appid", "mood", "appKey", "moodSecret");
        // Without a prior getLoginToken, getPhoneNumber answers flag false with the token-empty
        // message.
        assertEquals(answer(false, "token为空"), call("getPhoneNumber"));
    }

    @Test
    public void initWithoutAppKeyAnswersTheParameterError() throws Exception {
        // A missing appKey answers the parameter error message.
        assertEquals(answer(false, "一键登录参数错误"), call("init", "appid", "mood"));
    }

    @Test
    public void aFailedLoginKeepsTheTokenOfTheLastSuccessfulOne() throws Exception {
        call("init", "appid", "mood", "appKey", "moodSecret");
        call("getLoginToken");
        // Marking the mobile network as disconnected makes the next getLoginToken fail with a msg
        // containing 102103.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        Map<?, ?> failed = (Map<?, ?>) call("getLoginToken");
        assertEquals(false, failed.get("flag"));
        assertEquals(true, failed.get("msg").toString().contains("102103"));
        // getPhoneNumber still succeeds, using the token from the earlier successful login.
        assertEquals(answer(true, "{\"mobile\":\"13912345678\"}"), call("getPhoneNumber"));
    }
}
