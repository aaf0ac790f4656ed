/*
 * Static entry points for one-tap login. init stores the credentials in LoginConfigManager and
 * requests the config; the reply goes through ConfigCallback into LoginConfigManager.loadConfig.
 * getPhoneNumber reads the stored appId/appKey and AuthHelper's current token, so it expects init
 * and a login to have run first. Exceptions thrown synchronously in most methods become a failure
 * callback.
 */
package com.callenex.onelogin.sdk.client;

import android.content.Context;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.callenex.onelogin.sdk.model.RequestConfig;
import com.callenex.onelogin.sdk.utils.CallbackUtil;
import com.callenex.onelogin.sdk.utils.Logger;

import app.auth.AuthHelper;
import app.config.ConfigCallback;
import app.config.LoginConfigManager;
import app.config.LoginRequester;

public class SubSDK {

    public static void getLoginAccessCode(Context context, SubCallback back){
        try {
            // Only exceptions thrown before AuthHelper returns are caught here; later results
            // reach back directly.
            AuthHelper.getInstance().getPhoneInfo(context,back);
        }catch (Exception e){
            e.printStackTrace();
            CallbackUtil.doCallback(back,false,"access_code获取失败");
        }
    }

    public static void getLoginToken(Context context, GenAuthThemeConfig config, SubCallback back){
        try {
            AuthHelper.getInstance().login(context,config,back);
        }catch (Exception e){
            // Only the exception message is logged here, with no stack trace.
            Logger.d("exception",e.getMessage());
            CallbackUtil.doCallback(back,false,"login_token获取失败");
        }
    }

    public static void init(Context context, String appid, String appKey, SubCallback callBack){
        try {
            // Only null is rejected; empty strings pass and go on to the request.
            if(context==null||appid==null||appKey==null){
                Logger.force("PlatformManager", "error param");
                CallbackUtil.doCallback(callBack, false, "一键登录参数错误");
                return;
            }
            // The credentials are stored before the request, so they stay set even if the config
            // request later fails.
            LoginConfigManager.getInstance().appId = appid;
            LoginConfigManager.getInstance().appKey = appKey;
            RequestConfig reqConfig = new RequestConfig();
            reqConfig.setAppid(appid);
            reqConfig.setAppkey(appKey);
            reqConfig.setAuthcode("YOUR_AUTH_CODE");
            LoginRequester.requestConfigs(reqConfig, new ConfigCallback(context, callBack));
        } catch (Exception exception) {
            CallbackUtil.doCallback(callBack, false, "网络异常");
        }
    }

    /**
     * Both the manager's flag and Logger's static flag are set, so the two stay in step.
     */
    public static void isShowLog(boolean isShowLog){
        LoginConfigManager.getInstance().setShowLog(isShowLog);
        Logger.isShowLog = isShowLog;
    }

    public static void setTimeout(int timeOut){
        LoginConfigManager.getInstance().setTimeout(timeOut);
    }

    /**
     * Exceptions are printed and swallowed; no callback is made.
     */
    public static void quitActivity(Context context){
        try{
            AuthHelper.getInstance().quitAuth(context);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void delScrip(Context context){
        try{
            AuthHelper.getInstance().clearScrip(context);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Not wrapped in try, so exceptions reach the caller.
     */
    public static int getOperatortype(Context context){
        return AuthHelper.getOperatorType(context);
    }

    public static int getNetworkType(Context context){
        return AuthHelper.getNetworkType(context);
    }

    public static void getPhoneNumber(Context context,SubCallback back){
        try{
            if (context != null) {
                LoginConfigManager loginConfigManager = LoginConfigManager.getInstance();
                String appId = loginConfigManager.appId;
                String appKey = loginConfigManager.appKey;
                String token = AuthHelper.getInstance().getToken();
                // A null or empty token ends with a failure callback and sends no request.
                if (token == null || token.equals("")) {
                    CallbackUtil.doCallback(back, false, "token为空");
                    return;
                }
                // appId/appKey are whatever init stored, and are null if init never ran.
                LoginRequester.requestPhoneNumber(appId, appKey, token, back);
            } else {
                Logger.force("PlatformManager", "error param");
                CallbackUtil.doCallback(back, false, "本机号码校验参数错误");
            }
        }catch (Exception e){
            CallbackUtil.doCallback(back, false, "获取手机号码失败");
        }
    }

}
