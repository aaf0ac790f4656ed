/*
 * Checks that ConfigCallback stores an app id and key in LoginConfigManager only from a successful
 * result whose text parses as JSON with both ids, and that it answers the wrapped callback every
 * time. LoginConfigManager.instance is cleared first so ids from an earlier test cannot leak in.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.callenex.onelogin.sdk.client.SubCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigCallbackTest {

    @Test
    public void onlyAParsedConfigWithBothIdsIsTaken() {
        LoginConfigManager.instance = null;
        List<String> answers = new ArrayList<>();
        ConfigCallback callback = new ConfigCallback(RuntimeEnvironment.getApplication(), new SubCallback() {
            @Override
            public void onResult(boolean flag, String msg) {
                answers.add(flag + " " + msg);
            }
        });
        // Three rejects in turn: a missing appKey, non-JSON text, and a false flag despite both
        // ids; the first gets the config-error answer, the other two the failure message.
        callback.onResult(true, "{\"appId\":\"300012\"}");
        callback.onResult(true, "<html>busy</html>");
        callback.onResult(false, "{\"appId\":\"300012\",\"appKey\":\"operatorKey\"}");
        assertNull(LoginConfigManager.getInstance().configAppId);
        callback.onResult(true, "{\"appId\":\"300012\",\"appKey\":\"operatorKey\"}");
        assertEquals("300012", LoginConfigManager.getInstance().configAppId);
        assertEquals("operatorKey", LoginConfigManager.getInstance().configAppKey);
        assertEquals(List.of("false example login config error", "false 返回值失败", "false 返回值失败", "true example login config success"), answers);
    }
}
