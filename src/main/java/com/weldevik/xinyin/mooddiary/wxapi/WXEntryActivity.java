/*
 * Receives the SDK's callback intents. The intent is passed to msgApi.handleIntent with this
 * activity as the handler, which leads to onReq or onResp. Both forward to WechatSDKManager and
 * then finish, so the activity exists only for one delivery.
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

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static String TAG = "MicroMsg.WXEntryActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
		try {
			Intent intent = getIntent();
            Log.e(TAG, "onCreate" + (intent == null ? "" : intent.toUri(0)));
			// If this throws before a handler runs, the exception is printed and nothing here
			// calls finish.
			WechatSDKManager.getInstance().msgApi.handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent" + (intent == null ? "" : intent.toUri(0)));
		// setIntent makes later getIntent calls return this newest intent instead of the launch
		// intent.
		setIntent(intent);
		try {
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
        // The mapped text is used only for the log line; the manager receives the raw resp.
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
        Log.e(TAG, result + ", type=" + resp.getType());
		WechatSDKManager.getInstance().onResp(resp);
		// finish comes after forwarding so the manager sees the response before the activity
		// closes.
		finish();
	}
}
