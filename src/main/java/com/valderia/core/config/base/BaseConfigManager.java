/*
 * Loads a JSON configuration asset named by the subclass, caches the parsed object in jsonConfig,
 * and serves typed lookups from it. Each getter goes through getPropertyContent, which reads the
 * asset once and afterwards returns the cached object. Read or parse failures leave an empty
 * object, so the getters then return their defaults, empty strings or null.
 */
package com.valderia.core.config.base;

import android.content.Context;

import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.text.StringUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 各个文件内容加载器的基类
 */
public abstract class BaseConfigManager {
    /**
     * Null until the first load; after that it is never reset, so this instance does not see later
     * changes to the asset.
     */
    protected JSONObject jsonConfig = null;

    public abstract String getConfigFileName();

    public boolean getBooleanConfig(String name, boolean defaultValue, Context context) {
        try {
            JSONObject propertyContent = this.getPropertyContent( context);
            if (propertyContent == null)
                return defaultValue;
            return propertyContent.optBoolean(name.toString(), defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public JSONArray getJSONArrayConfig(String name, Context context) {
        try {
            JSONObject propertyContent = this.getPropertyContent(context);
            if (propertyContent == null)
                return null;
            // getJSONArray throws when the key is missing or not an array; the exception is caught
            // and turned into null.
            return propertyContent.getJSONArray(name.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取配置文件<br/>
     *
     * @return JSONObject
     */
    protected JSONObject getPropertyContent(Context context) {
        if (null != this.jsonConfig)
            return this.jsonConfig;
        // The lock is on the class, so loads in all subclasses share one lock; the second null
        // check stops a waiting thread from reading the asset again.
        synchronized (BaseConfigManager.class) {
            if (null != this.jsonConfig)
                return this.jsonConfig;
            LogUtil.i(BaseConfigManager.class.getName()+"---getPropertyContent");
            StringBuilder propertyContent = new StringBuilder();
            InputStream in = null;

            try {
                in = context.getAssets().open(this.getConfigFileName());
            } catch (Throwable e) {
            }
            try {
                // 找不到同名文件时，使用以该文件名开头的第一个资源
                if (in == null) {
                    String file = null;
                    String list[] = context.getAssets().list("");
                    // Names are checked in the order list returns them and the first prefix match
                    // wins; for example, sdkinfo.res.bak matches sdkinfo.res.
                    for (int i = 0; i < list.length; i++) {
                        if (list[i].startsWith(getConfigFileName())) {
                            file = list[i];
                            break;
                        }
                    }

                    in = context.getAssets().open(file);
                }
                // 此处用的是缓冲流，给成员变量的内容填值
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                String line;
                // Lines are joined without newline characters before parsing.
                while ((line = bufferedReader.readLine()) != null) {
                    propertyContent.append(line);
                }
                String content = propertyContent.toString();
                bufferedReader.close();
                this.jsonConfig = new JSONObject(content);
                LogUtil.i(BaseConfigManager.class.getName()+"---getPropertyContent finish:"+content);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including malformed JSON, caches an empty object, so the asset is
                // not read again.
                this.jsonConfig = new JSONObject();
            }

            return this.jsonConfig;
        }
    }

    /**
     * 按名称获取字符串配置
     *
     * @param name key 名称
     * @param context context
     * @return String
     */
    public String getStringConfig(String name, Context context) {
        JSONObject propertyContent = this.getPropertyContent( context);
        if (propertyContent == null)
            return null;
        // optString gives "" for a missing key, so callers see a blank string rather than null in
        // that case.
        return propertyContent.optString(name.toString());
    }

    /**
     * 按名称获取列表配置
     *
     * @param name key 名称
     * @param context context
     * @return List<String>
     */
    public List<String> getStringListConfig(String name, Context context) {
        try {
            JSONObject propertyContent = this.getPropertyContent( context);
            if (propertyContent == null)
                return null;
            // A missing key or a key that is not an array throws inside the try and yields null.
            JSONArray jsonArray = propertyContent.getJSONArray(name.toString());
            int count = jsonArray.length();
            List<String> result = new ArrayList<String>();
            for (int i = 0; i < count; i++) {
                result.add(jsonArray.getString(i));
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取字符串类型配置，如果配置为空，则取默认值
     *
     * @param name key
     * @param defaultVal 默认值
     * @param context context
     * @return String
     */
    public String getStringConfig(String name, Context context, String defaultVal) {
        String value = this.getStringConfig(name, context);
        // Any value StringUtil treats as blank, including the "" returned for a missing key, gives
        // defaultVal.
        if (!StringUtil.isBlank(value))
            return value;
        return defaultVal;
    }
}
