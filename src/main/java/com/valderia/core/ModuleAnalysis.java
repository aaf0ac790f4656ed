/*
 * Wires the analytics module into the SDK. init stores the application context, records the
 * analytics host and flow, and seeds the shared request headers. It then waits for device
 * fingerprint data before configuring and starting JMData. The remaining static methods forward
 * lifecycle calls, global parameters and events straight to JMData, logging event calls first.
 * JMData.init runs only inside the fingerprint callback, so calls made before that callback fires
 * may reach JMData before it is initialised.
 */
package com.valderia.core;

import android.content.Context;

import com.valderia.core.config.ApplicationContextHolder;
import com.valderia.core.func.analysis.JMConfiguration;
import com.valderia.core.func.analysis.JMData;
import com.valderia.core.network.CoreUrlManager;
import com.valderia.core.network.HeaderManager;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.device.FingerInfo;
import com.valderia.core.utils.device.Puid;

import java.util.Map;

public class ModuleAnalysis {

    //初始化
    public static void init(Context context, JMConfiguration conf, final String host, final String analyzeFlow) {
        ApplicationContextHolder.holdContext(context);

        CoreUrlManager.setAnalyzeHost(host);
        CoreUrlManager.setAnalyzeFlow(analyzeFlow);

        // HeaderManager is initialised with the game id before any putHeader call, and these
        // headers are in place before the fingerprint is requested.
        HeaderManager.getInstance().init(context, conf.getGameid());
        HeaderManager.getInstance().putHeader("sdk_version", BuildConfig.VERSION_NAME);
        HeaderManager.getInstance().putHeader("device-id", Puid.getPuid(context));

        // The idfa header and the post and time URLs are set only once the fingerprint completes;
        // the URLs are read from CoreUrlManager after the host and flow were stored above.
        FingerInfo.getFinger(context).complete(context, new FingerInfo.CompleteListener<FingerInfo>() {
            @Override
            public void onFinish(FingerInfo data) {
                HeaderManager.getInstance().putHeader("idfa", data.getIdfa());
                conf.setPostUrl(CoreUrlManager.getAnalyzePostUrl())
                        .setTimeUrl(CoreUrlManager.getAnalyzeTimeUrl())
                        .setPostMaskKey("YOUR_POST_MASK_KEY");
                JMData.init(context, conf);
            }
        });
    }

    public static void onResume(){
        JMData.onResume();
    }
    public static void onPause(){
        JMData.onPause();
    }

    public static void setGlobalParams(Map params) {
        JMData.setGlobalParams(params);
    }

    /**
     * 记录用户事件
     */
    public static void logCustomEvent(String eventName, Map eventDetails) {
        LogUtil.i("logCustomEvent---eventName:"+eventName+"---params:"+eventDetails);
        JMData.onEvent(eventName,eventDetails);
    }

    /**
     * 记录用户详细事件
     */
    public static void logDetailEvent(String eventName, Map eventDetails) {
        LogUtil.i("logDetailEvent---eventName:"+eventName+"---params:"+eventDetails);
        JMData.onDetailEvent(eventName,eventDetails);
    }
    public static void enableLogDetailEvent(boolean enable){
        LogUtil.i("enableLogDetailEvent---"+enable);
        JMData.enableLogDetailEvent(enable);
    }
}
