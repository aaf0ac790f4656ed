/*
 * Wraps the GenAuthnHelper SDK for one-tap login and phone-info requests, using the app id, key
 * and timeout from LoginConfigManager. login and getPhoneInfo give the SDK a listener that later
 * reports to the caller's SubCallback, and on a successful login that listener saves the token
 * back here through setToken. A null context fails at once through the callback and never reaches
 * the SDK.
 */
package app.auth;

import android.content.Context;

import app.config.LoginConfigManager;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.callenex.onelogin.sdk.client.SubCallback;
import com.callenex.onelogin.sdk.utils.CallbackUtil;

import org.json.JSONObject;

public class AuthHelper {
    public static AuthHelper instance;
    private String token;
    /**
     * Lazy creation with a double check: the second null test inside the lock stops two threads
     * that both saw null from each building an instance.
     */
    public static AuthHelper getInstance(){
        if(AuthHelper.instance==null){
            synchronized (AuthHelper.class){
                if(AuthHelper.instance==null){
                    AuthHelper.instance = new AuthHelper();
                }
            }
        }
        return AuthHelper.instance;
    }


    /**
     * Reads "operatortype" from the SDK's network-type JSON. A missing key and an exception both
     * give 0, so callers cannot tell them apart.
     */
    public static  int getOperatorType(Context context){
        try {
            JSONObject jsonObject = GenAuthnHelper.getInstance(context).getNetworkType(context);
            return jsonObject.optInt("operatortype");
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }
    public static int getNetworkType(Context context){
        try {
            JSONObject jsonObject = GenAuthnHelper.getInstance(context).getNetworkType(context);
            return jsonObject.optInt("networktype");
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }
    public void clearScrip(Context context){
        GenAuthnHelper.getInstance(context).delScrip();
    }
    public void login(Context context, GenAuthThemeConfig config, SubCallback callback){
        if(context==null){
            //参数错误
            CallbackUtil.doCallback(callback,false,"context is null");
        }else{
            GenAuthnHelper authnHelper = GenAuthnHelper.getInstance(context);
            authnHelper.setAuthThemeConfig(config);
            authnHelper.loginAuth(LoginConfigManager.getInstance().configAppId,LoginConfigManager.getInstance().configAppKey,new LoginTokenListener(authnHelper,this,callback));
        }
    }

    public void getPhoneInfo(Context context, SubCallback callback){
        if(context==null){
            //参数错误
            CallbackUtil.doCallback(callback,false,"context is null");
        }else{
            GenAuthnHelper authnHelper = GenAuthnHelper.getInstance(context);
            // The configured timeout is multiplied by 1000 here, so 5 becomes 5000. HttpHelper
            // passes the same value as seconds.
            authnHelper.setOverTime(LoginConfigManager.getInstance().timeout*1000);
            authnHelper.getPhoneInfo(LoginConfigManager.getInstance().configAppId,
                    LoginConfigManager.getInstance().configAppKey,new PhoneInfoCallback(callback,this));
        }
    }
    /**
     * The setter and getter share the instance lock, so a token written by LoginTokenListener is
     * seen by readers on other threads.
     */
    public synchronized void setToken(String token){
        this.token = token;
    }

    public synchronized String getToken(){
        return this.token;
    }

    public void quitAuth(Context context){

        GenAuthnHelper.getInstance(context).quitAuthActivity();
    }

}
