package app.config;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.callenex.onelogin.sdk.client.SubCallback;
import com.callenex.onelogin.sdk.model.AppConfigBean;
import com.callenex.onelogin.sdk.utils.CallbackUtil;
import com.callenex.onelogin.sdk.utils.Logger;

import app.util.Strings;

public class ConfigCallback implements SubCallback {

    public Context context;
    public SubCallback callback;

    public ConfigCallback(Context context, SubCallback back) {
        super();
        this.context = context;
        this.callback = back;
    }

    @Override
    public void onResult(boolean flag, String msg) {
        // On success msg is the JSON body, which is parsed into AppConfigBean. If parsing throws,
        // it is logged and callback gets the same failure text as a failed request.
        if (flag) {
            try {
                AppConfigBean appConfigBean = JSON.parseObject(msg, AppConfigBean.class);
                LoginConfigManager.getInstance().loadConfig(context, appConfigBean, callback);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("PlatformManager", Strings.startBuilder("parse error:").append(e.getMessage()).toString());
                CallbackUtil.doCallback(callback, false, "返回值失败");
            }
        } else {
            // The server's message is replaced with a fixed failure text.
            CallbackUtil.doCallback(callback, false, "返回值失败");
        }
    }
}
