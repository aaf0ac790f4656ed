/*
 * Handles the SDK's login result. Only a resultCode of 103000 counts as success, and in that case
 * the token is saved into AuthHelper before the caller's callback gets the full JSON text.
 */
package app.auth;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.auth.GenTokenListener;
import com.callenex.onelogin.sdk.client.SubCallback;
import com.callenex.onelogin.sdk.utils.CallbackUtil;
import com.callenex.onelogin.sdk.utils.Logger;

import org.json.JSONObject;

public class LoginTokenListener implements GenTokenListener {

    public GenAuthnHelper authnHelper;
    public AuthHelper authHelper;
    public SubCallback callback;
    public LoginTokenListener(GenAuthnHelper authnHelper,AuthHelper authHelper,SubCallback callback){
        this.authnHelper = authnHelper;
        this.authHelper = authHelper;
        this.callback = callback;

    }

    @Override
    public void onGetTokenComplete(int code, JSONObject object) {
        Logger.d("CMHelper", "[login]-[onGetTokenComplete] " + code);
        Logger.d("CMHelper", "[login]-[onGetTokenComplete] " + object);
        try {
            // The code argument is only logged, and success is judged from resultCode in the JSON.
            // A null object throws here and is only printed by the catch, so the callback is not
            // invoked.
            if(object.optInt("resultCode")==103000){
                String token = object.optString("token");
                authHelper.setToken(token);
                CallbackUtil.doCallback(callback,true,object.toString());
            }else{
                CallbackUtil.doCallback(callback,false,object.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
