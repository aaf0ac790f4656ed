/*
 * Passes the SDK's phone-info result to the caller, with success meaning resultCode 103000 and the
 * full JSON text as the message. Unlike login, it stores nothing in AuthHelper.
 */
package app.auth;

import app.util.Strings;

import com.cmic.gen.sdk.auth.GenTokenListener;
import com.callenex.onelogin.sdk.client.SubCallback;
import com.callenex.onelogin.sdk.utils.CallbackUtil;
import com.callenex.onelogin.sdk.utils.Logger;

import org.json.JSONObject;

public class PhoneInfoCallback implements GenTokenListener {

    public SubCallback callback;
    public AuthHelper authHelper;
    public PhoneInfoCallback(SubCallback callback,AuthHelper authHelper){
        this.callback = callback;
        this.authHelper = authHelper;
    }

    @Override
    public void onGetTokenComplete(int code, JSONObject object) {
        Logger.d("AuthHelper","[requestAccessCode]" + object);
        try {
            // A null object, or an exception thrown by the callback, goes to the catch, which logs
            // it and does not call the callback again.
            CallbackUtil.doCallback(callback,object.optInt("resultCode")==103000,object.toString());
        } catch (Exception e) {
            Logger.force("AuthAccessCodeCallback",Strings.startBuilder("error :").append(e.getMessage()).toString());
            e.printStackTrace();
        }
    }
}
