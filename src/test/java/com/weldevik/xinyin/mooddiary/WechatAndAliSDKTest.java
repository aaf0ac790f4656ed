/*
 * Tests MainActivity's WeChat and ali_native_sdk channels by calling them as Dart does. Native
 * calls toward Dart are collected in toDart as a flat list of channel, method and arguments. The
 * WeChat tests check that sendImage and startPay need initSDK and their required arguments first.
 * They also check that startPay answers once the pay entry activity is set up and reports
 * onPayFail about five seconds after a return without payment, and that a PayResp delivered to the
 * pay entry reaches Dart as onResp. The last test checks that ali_native_sdk's startPay answers
 * the SDK's result map.
 */
package com.weldevik.xinyin.mooddiary;

import static com.weldevik.xinyin.mooddiary.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.weldevik.xinyin.mooddiary.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
public class WechatAndAliSDKTest {
    private static final String WECHAT = "xingyin/wechat_native_sdk";
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Each native call toward Dart appends three entries, so one call fills indexes 0 to 2.
     */
    private final List<Object> toDart = new ArrayList<>();
    private BinaryMessenger messenger;

    @Before
    public void launch() {
        // The manager is a singleton that outlives one test's application.
        WechatSDKManager.getInstance().msgApi = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartSide((channel, method, arguments, result) -> toDart.addAll(Arrays.asList(channel, method, arguments)));
    }

    private List<Object> call(String channel, String method, Object arguments) {
        return DartSide.call(messenger, channel, method, arguments);
    }

    @Test
    public void initSDKThenSendImageOfAFile() throws Exception {
        File image = new File(application.getCacheDir(), "mood.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40 by 30 PNG written to the cache gives sendImage a real file to read.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, Object> send = args("imageFilePath", image.getPath(), "scene", 0, "tagName", "t", "messageExt", "e", "action", "a");
        // Before initSDK, sendImage answers code 2 even with full arguments.
        assertEquals(Arrays.asList("error", "2"), call(WECHAT, "sendImage", send));
        assertEquals(Arrays.asList("success", "wx01"), call(WECHAT, "initSDK", args("appid", "wx01")));
        // After initSDK, sendImage answers the path of the image it sent.
        assertEquals(Arrays.asList("success", image.getPath()), call(WECHAT, "sendImage", send));
        // A path to a file that does not exist answers code 2.
        send.put("imageFilePath", image.getPath() + ".gone");
        assertEquals(Arrays.asList("error", "2"), call(WECHAT, "sendImage", send));
    }

    /**
     * Full startPay arguments. listenId is the value the channel answers and the one onPayFail
     * reports.
     */
    private Map<String, Object> payArgs() {
        return args("appid", "wx01", "partnerid", "1900000109", "prepayid", "wx2014", "package", "Sign=WXPay",
                "noncestr", "n0nce", "timestamp", "1412000000", "sign", "C380BEC2", "listenId", "pay-1");
    }

    @Test
    public void startPayWithoutAnAnswerFailsFiveSecondsAfterTheReturn() {
        // startPay answers code 2 before initSDK, and again after it when sign is missing.
        assertEquals(Arrays.asList("error", "2"), call(WECHAT, "startPay", payArgs()));
        call(WECHAT, "initSDK", args("appid", "wx01"));
        Map<String, Object> partial = payArgs();
        partial.remove("sign");
        assertEquals(Arrays.asList("error", "2"), call(WECHAT, "startPay", partial));

        // Nothing has answered yet, because the answer comes only once the pay entry activity that
        // startPay started is set up.
        List<Object> answer = call(WECHAT, "startPay", payArgs());
        assertTrue(answer.isEmpty());
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), started.getComponent().getClassName());
        // Setting up WXPayEntryActivity with the started intent is what puts pay-1 into this same
        // answer list.
        ActivityController<WXPayEntryActivity> pay = Robolectric.buildActivity(WXPayEntryActivity.class, started).setup();
        assertEquals(Arrays.asList("success", "pay-1"), answer);

        // The activity leaves the foreground and returns without any payment result arriving,
        // which arms the five-second failure.
        pay.pause().stop().restart().start().resume();
        // At 4900 ms nothing has gone to Dart. By 5100 ms onPayFail with reason "return
        // withoutPay" has, and the activity is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(toDart.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("xingyin/wechat_flutter_sdk", "onPayFail", args("listenId", "pay-1", "reason", "return withoutPay")), toDart);
        assertTrue(pay.get().isFinishing());
    }

    @Test
    public void payRespFromWechatReachesDartAsOnResp() {
        call(WECHAT, "initSDK", args("appid", "wx01"));
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.transaction = "pay-1";
        resp.prepayId = "wx2014";
        resp.extData = "diary";
        // The intent as WeChat sends it to the pay entry: the response's bundle, signed by the
        // SDK's message channel, with WeChat's token.
        MMessageActV2.Args message = new MMessageActV2.Args();
        // The message targets WXPayEntryActivity in this package, and the response fields travel
        // in the bundle.
        message.targetPkgName = application.getPackageName();
        message.targetClassName = WXPayEntryActivity.class.getName();
        message.content = "weixin://sendresp?appid=wx01";
        message.bundle = new Bundle();
        resp.toBundle(message.bundle);
        // send starts the activity through the application, and Robolectric records it so the
        // intent can be taken back.
        assertTrue(MMessageActV2.send(application, message));
        // The token extra is added to the recorded intent before the pay entry is built from it.
        Intent intent = shadowOf(application).getNextStartedActivity()
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();

        assertEquals(Arrays.asList("xingyin/wechat_flutter_sdk", "onResp"), toDart.subList(0, 2));
        Map<?, ?> fields = (Map<?, ?>) toDart.get(2);
        // errCode arrives as the double -2.0 for ERR_USER_CANCEL, while type arrives as the
        // integer 5.
        assertEquals(-2.0, fields.get("errCode"));
        assertEquals("pay-1", fields.get("transaction"));
        assertEquals("wx2014", fields.get("prepayId"));
        assertEquals("diary", fields.get("extData"));
        assertEquals(5, fields.get("type"));
        // The pay entry finishes itself after forwarding the response.
        assertTrue(pay.isFinishing());
    }

    @Test
    public void alipayStartPayAnswersTheSDKResultMap() throws InterruptedException {
        // Without orderInfo, startPay answers code 2 at once.
        assertEquals(Arrays.asList("error", "2"), call("xingyin/ali_native_sdk", "startPay", args()));
        List<Object> answer = call("xingyin/ali_native_sdk", "startPay", args("orderInfo", "app_id=2015052600090779&method=alipay.trade.app.pay&sign=abc"));
        // The answer comes later, so the loop polls up to 600 times at 50 ms each, about 30 s,
        // idling the looper every round.
        for (int i = 0; answer.isEmpty() && i < 600; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("success", answer.get(0));
        Map<?, ?> result = (Map<?, ?>) answer.get(1);
        // No payment service is here: the SDK answers a status other than paid (9000).
        assertEquals(new HashSet<>(Arrays.asList("resultStatus", "result", "memo")), result.keySet());
        assertNotEquals("9000", result.get("resultStatus"));
    }
}
