/*
 * Reads SDK settings from the sdkinfo.res asset through BaseConfigManager and adds two overrides
 * set from outside: an external JSON object that replaces the file's extern_info entry, and a
 * channel name that replaces the file's distributor entry. getFinalDistributor resolves the
 * distribution channel, asking a channel SDK when the configured name mentions one, and caches the
 * answer. isSDKConfigFileValidate uses that channel together with game_id and publisher to decide
 * whether the configuration is complete.
 */
package com.valderia.core.config;

import android.content.Context;
import android.text.TextUtils;

import com.kwai.monitor.payload.TurboHelper;
import com.valderia.core.config.base.BaseConfigManager;
import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.text.StringUtil;
import com.tencent.vasdolly.helper.ChannelReaderUtil;

import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * SDK相关配置信息加载:sdkinfo.res中
 */
public class SDKConfigManager extends BaseConfigManager {
    /**
     * Created lazily on the first getInstance call; the base class caches the parsed asset once
     * per instance.
     */
    private static SDKConfigManager instance = null;
    private static JSONObject externalObject;

    /**
     * When non-empty, this takes precedence over the distributor value in sdkinfo.res.
     */
    private static String jodoChannel = null;

    // sdkinfo.res
    @Override
    public String getConfigFileName() {
        return "sdkinfo.res";
    }

    public static SDKConfigManager getInstance() {
        if (null == instance) {
            instance = new SDKConfigManager();
        }
        return instance;
    }

    public static void setExternalObject(JSONObject externalObject) {
        SDKConfigManager.externalObject = externalObject;
    }

    public static void setJodoChannel(String jodoChannel) {
        SDKConfigManager.jodoChannel = jodoChannel;
    }

    /**
     * 获取外部传入的数据，组织成json格式
     *
     * @return JSONObject
     */
    private JSONObject getExternPropertyContent(Context context) {
        // An object set by setExternalObject wins; otherwise the extern_info string is parsed
        // again on each call, and a blank or unparsable string gives null.
        if (externalObject != null) {
            return externalObject;
        }

        String config = this.getStringConfig("extern_info", context);
        if (StringUtil.isBlank(config))
            return null;

        try {
            return new JSONObject(config);
        } catch (Exception e) {
        }
        return null;
    }


    public boolean getExternBooleanConfig(String name, Context context, boolean defaultValue) {
        JSONObject propertyContent = this.getExternPropertyContent(context);
        if (propertyContent == null)
            return defaultValue;
        try {
            return propertyContent.optBoolean(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 获取外部数值 获取方式与getStringConfig相同
     *
     * @param name key 名称
     * @param context context
     * @return String
     */
    public String getExternStringConfig(String name, Context context) {
        JSONObject propertyContent = this.getExternPropertyContent(context);
        if (propertyContent == null)
            return "";

        try {
            return propertyContent.optString(name.toString());
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 保存已经获取过的渠道string
     */
    private String finalDistributor;

    /**
     * Set the channel override before the first call: once finalDistributor is non-null it is
     * returned as is, and later overrides are ignored.
     */
    public String getFinalDistributor(Context context) {

        // 已存在取出后立即返回
        if (null != finalDistributor) {
            return finalDistributor;
        }

        String sdkinnerChannel = null;
        if (!TextUtils.isEmpty(jodoChannel)) {
            sdkinnerChannel = jodoChannel;
        } else {
            String distributionKey = "distributor";
            sdkinnerChannel = this.getStringConfig(distributionKey, context);
        }

        if (null != sdkinnerChannel) {
            // 判定是否今日头条Hume，获取 channel
            if (sdkinnerChannel.toLowerCase().contains("toutiao")) {
                try {
                    // HumeSDK is resolved by reflection, so there is no compile-time dependency on
                    // it; a missing class or method is only logged and falls through to the
                    // configured name.
                    Class<?> humeClass = Class.forName("com.bytedance.hume.readapk.HumeSDK");
                    Method getChannel = humeClass.getMethod("getChannel", Context.class);
                    finalDistributor = (String) getChannel.invoke(null, context);
                    LogUtil.e("HumeSDK return channelName:" + finalDistributor);
                } catch (Exception e) {
                    LogUtil.e("No integrated BranelinMarketSDK:" + e);
                }
            }
            // 判定是否广点通，获取 channel
            else if (sdkinnerChannel.toLowerCase().contains("gdt")) {
                finalDistributor = ChannelReaderUtil.getChannel(context.getApplicationContext());
            }
            // 判定是否快手快接，获取 channel
            else if (sdkinnerChannel.toLowerCase().contains("kuaishou")) {
                finalDistributor = TurboHelper.getChannel(context);
            }
        }

        // A blank result from a channel SDK falls back to the configured name; for example,
        // HumeSDK returning "" leaves "Toutiao_cps".
        if (StringUtil.isBlank(finalDistributor)) {
            finalDistributor = sdkinnerChannel;
        }

        LogUtil.i("final distributor:" + finalDistributor);
        return finalDistributor;
    }

    /**
     * 判断游戏ID、发行商和渠道是否都已配置
     *
     * @return sdkinfo.res 是否有效
     */
    public boolean isSDKConfigFileValidate(Context context) {
        // A null context counts as valid and skips all checks.
        if (context == null)
            return true;

        String gameId = this.getStringConfig("game_id", context);
        if (StringUtil.isBlank(gameId))
            return false;

        String publisher = this.getStringConfig("publisher", context);
        if (StringUtil.isBlank(publisher))
            return false;

        String distribution = this.getFinalDistributor(context);

        return !StringUtil.isBlank(distribution);
    }

}
