/*
 * Drives SEAttributeSDK's attribution flow end to end against a local ReplacementServer, playing
 * the device's part. start sends /init, the SDK opens WebActivity on the fingerprint page, the
 * test plays the page's script through JsBridge, and the caller's callback gets attribution JSON
 * or an error. answer is shared between the callback and attribute(), and await advances the main
 * looper by hand. A third test reaches private helpers by reflection to check key derivation and
 * the AES round trip.
 */
package com.valderia.core.func.attribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.valderia.core.config.ApplicationContextHolder;
import com.valderia.core.config.info.BranelinCoreCallback;
import com.valderia.core.config.info.BranelinCoreError;
import com.valderia.core.network.CoreUrlManager;
import com.valderia.core.utils.encrypt.AESencryptUtil;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.AttributionHandler;
import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SEAttributeSDKTest {
    /**
     * What fingerprint.html builds in a WebView: audio, canvas, features, plugins, screen, user agent, WebGL.
     */
    private static final String PAGE_FINGERPRINT = "{\"ao\":\"44100,2\",\"ca\":\"5c1e0f3a\","
            + "\"ft\":\"en-US,Linux aarch64,8,5,0,true,true\",\"pi\":\"\",\"se\":\"1080x2400x24x2.75\","
            + "\"userAgent\":\"Mozilla/5.0 (Linux; Android 15)\",\"wg\":\"Qualcomm,Adreno (TM) 730\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the latest callback result, a String on success or a BranelinCoreError; it may be
     * written off the test thread, hence atomic.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();

    @Before
    public void holdContext() {
        ApplicationContextHolder.holdContext(app);
    }

    @Test
    public void startAttributesTheChannelAndTakesTheActiveRouteOnceAttributed() throws Exception {
        ReplacementServer server = new ReplacementServer();
        server.start();
        try {
            CoreUrlManager.setAnalyzeHost(server.baseUrl());
            CoreUrlManager.setATTHost(server.baseUrl());
            // The first run on a fresh install is attributed as new and not yet active, and the
            // saved response equals what the callback got.
            JSONObject first = new JSONObject((String) attribute(openFingerprintPage()));
            assertEquals("official", first.getString("channel"));
            assertTrue(first.getBoolean("new_install"));
            assertFalse(first.getBoolean("active"));
            assertEquals(first.toString(), new JSONObject(SEAttributeSDK.getInstance().getResponseStr(app)).toString());

            // A second start on the same device is no longer new and takes the active route.
            JSONObject second = new JSONObject((String) attribute(openFingerprintPage()));
            assertEquals("official", second.getString("channel"));
            assertFalse(second.getBoolean("new_install"));
            assertTrue(second.getBoolean("active"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aServerErrorReachesFailure() throws Exception {
        ReplacementServer server = new ReplacementServer();
        server.start();
        ReplacementServer restarted = new ReplacementServer();
        restarted.start();
        try {
            CoreUrlManager.setAnalyzeHost(server.baseUrl());
            CoreUrlManager.setATTHost(server.baseUrl());
            JsBridge page = openFingerprintPage();
            // The attribution server restarts between /init and /attribute/android: the secret is lost.
            CoreUrlManager.setATTHost(restarted.baseUrl());
            BranelinCoreError error = (BranelinCoreError) attribute(page);
            assertEquals("BranelinErrorDomainServer", error.getErrorDomain());
            assertEquals(1, error.getDomainCode());
            assertEquals("no secret was issued to this device", error.getDomainMessage());
            assertNull(SEAttributeSDK.getInstance().getResponseStr(app));
        } finally {
            server.stop();
            restarted.stop();
        }
    }

    @Test
    public void theSdkDerivesTheServersKeyAndEncryptP7RoundTrips() throws Exception {
        SEAttributeSDK sdk = SEAttributeSDK.getInstance();
        Method encode = SEAttributeSDK.class.getDeclaredMethod("encodeDigitsToLetters", String.class);
        Method md5Hex = SEAttributeSDK.class.getDeclaredMethod("md5Hex", String.class);
        encode.setAccessible(true);
        md5Hex.setAccessible(true);
        assertEquals("ca120", encode.invoke(sdk, "20x"));
        // The key is the MD5 hex of the encoded secret and must equal what the server derives for
        // the same secret.
        String key = (String) md5Hex.invoke(sdk, encode.invoke(sdk, "7f3k09zq"));
        assertEquals(AttributionHandler.keyOf("7f3k09zq"), key);

        String text = "{\"channel\":\"official\",\"note\":\"心情日记\"}";
        String sealed = AESencryptUtil.EncryptP7(text, key);
        // The sealed text must hide the plain text and carry no line breaks.
        assertFalse(sealed.contains(text) || sealed.contains("\n"));
        assertEquals(text, AESencryptUtil.DecryptP7(sealed, key));
        // A key from a secret one character off decrypts to null rather than throwing.
        assertNull(AESencryptUtil.DecryptP7(sealed, AttributionHandler.keyOf("7f3k09zr")));
    }

    /**
     * Starts as a caller would and waits for /init's secret to open the fingerprint page; answers
     * the page's bridge.
     */
    private JsBridge openFingerprintPage() throws Exception {
        // Cleared so await sees only this start's result.
        answer.set(null);
        SEAttributeSDK.getInstance().start(app, new BranelinCoreCallback<String>() {
            @Override
            public void success(String result) {
                answer.set(result);
            }

            @Override
            public void failure(BranelinCoreError error) {
                answer.set(error);
            }
        });
        // start opens the page only after /init answers, so the test waits for the
        // started-activity intent.
        Intent intent = await(() -> shadowOf(app).getNextStartedActivity());
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ShadowWebView page = shadowOf((WebView) ReflectionHelpers.getField(activity, "webView"));
        assertEquals("file:///android_asset/fingerprint.html", page.getLastLoadedUrl());
        assertNotNull(app.getAssets().open("fingerprint.html"));
        // Finishing the load is what makes the client ask the page for its fingerprint through
        // evaluated JavaScript.
        page.getWebViewClient().onPageFinished(null, page.getLastLoadedUrl());
        assertEquals("sendClientMessage('getFingerprint','')", page.getLastEvaluatedJavascript());
        return (JsBridge) page.getJavascriptInterface("customer");
    }

    /**
     * Plays the renderer: the page's script hands its fingerprint to the bridge, which closes the
     * page; returns what the caller's callback got.
     */
    private Object attribute(JsBridge page) throws Exception {
        page.getFingerprint(PAGE_FINGERPRINT);
        // The bridge's activity is read before waiting so that, once a result arrives, the test
        // can check it was finished.
        Activity closed = ReflectionHelpers.getField(page, "activity");
        Object result = await(answer::get);
        assertTrue(closed.isFinishing());
        return result;
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        T got = value.get();
        // Up to 200 rounds, each idling the main looper 100 ms of looper time and sleeping 50 ms
        // of real time for network threads: about 10 s real and 20 s looper time.
        for (int i = 0; i < 200 && got == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            got = value.get();
        }
        // A value still null after every round fails the test here.
        assertNotNull(got);
        return got;
    }
}
