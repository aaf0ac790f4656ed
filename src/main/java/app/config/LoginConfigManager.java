/*
 * Keeps process-wide login settings in one lazily created instance. It holds the credentials
 * passed to init, the appId/appKey pair accepted from a config response, a timeout and a log flag.
 * loadConfig checks a parsed config, stores its pair and reports the outcome through the given
 * callback.
 */
package app.config;

import android.content.Context;
import android.text.TextUtils;

import com.callenex.onelogin.sdk.client.SubCallback;
import com.callenex.onelogin.sdk.model.AppConfigBean;
import com.callenex.onelogin.sdk.utils.CallbackUtil;

public class LoginConfigManager {

    public static LoginConfigManager instance;
    private Context context;
    public String appId;
    public String appKey;
    public String configAppId;
    public String configAppKey;
    public int timeout = 20;
    public boolean showLog;

    /**
     * The instance is created on the first call. The null check is repeated inside the class lock
     * so that two threads racing on first use do not each build one.
     */
    public static LoginConfigManager getInstance() {
        if (instance == null) {
            synchronized (LoginConfigManager.class) {
                if (instance == null) {
                    instance = new LoginConfigManager();
                }
            }
        }
        return instance;
    }

    private int retryCount;

    public Context getContext() {
        return context;
    }

    public synchronized void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Succeeds only when the bean is non-null and both its appId and appKey are non-empty. On
     * success it overwrites configAppId/configAppKey; on failure the earlier values stay. In
     * either case back is called once with the flag and message.
     */
    public void loadConfig(Context context, AppConfigBean appConfigBean, SubCallback back) {
        boolean flag = false;
        String msg = "example login config error";
        if (appConfigBean != null && !TextUtils.isEmpty(appConfigBean.getAppId()) && !TextUtils.isEmpty(appConfigBean.getAppKey())) {
            flag = true;
            msg = "example login config success";
            configAppId = appConfigBean.getAppId();
            configAppKey = appConfigBean.getAppKey();
        }
        CallbackUtil.doCallback(back, flag, msg);
    }

    public synchronized void setShowLog(boolean showLog) {
        this.showLog = showLog;
    }
}
