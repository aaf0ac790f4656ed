/*
 * Follows the same flow as the plain entry activity, but for payment results. Intents go through
 * msgApi.handleIntent, which leads to onReq or onResp; both forward to WechatSDKManager and then
 * finish.
 */
package com.weldevik.xinyin.mooddiary.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.weldevik.xinyin.mooddiary.WechatSDKManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private static String TAG = "MicroMsg.WXPayEntryActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
		try {
			Intent intent = getIntent();
            Log.e(TAG, "onCreate" + (intent == null ? "" : intent.toUri(0)));
			WechatSDKManager.getInstance().msgApi.handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent" + (intent == null ? "" : intent.toUri(0)));
		// setIntent keeps getIntent in step with the intent now being handled.
		setIntent(intent);
		try {
			// Any Throwable is swallowed silently here, unlike onCreate, which prints it.
			WechatSDKManager.getInstance().msgApi.handleIntent(intent, this);
        }catch (Throwable tr){

        }
    }

	@Override
	public void onReq(BaseReq req){
		WechatSDKManager.getInstance().onReq(req);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
        String result = "发送返回";
        // The switch only picks log text; unknown codes fall to the default text.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "发送成功";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "发送取消";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "发送被拒绝";
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result = "不支持错误";
                break;
            default:
                result = "发送返回";
                break;
        }
        // The class name of the response is appended so the log shows which response subclass
        // arrived.
        Log.e(TAG, result + ", type=" + resp.getType() + resp.getClass().getName());
		WechatSDKManager.getInstance().onResp(resp);
		finish();
	}
}
