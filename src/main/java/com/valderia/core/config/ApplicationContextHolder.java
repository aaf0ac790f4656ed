/*
 * Keeps one process-wide application context; holdContext ignores null so an earlier context
 * survives, and get returns null until a non-null context has been held.
 */
package com.valderia.core.config;

import android.content.Context;

import com.IPublic;

/**
 * 主要用于需要方便获取applicationContext的情景
 **/
public class ApplicationContextHolder implements IPublic {

    private static Context sContext;

    /**
     * 禁止直接操作此Context，建议使用{@link #holdContext}方法
     *
     * @return 当外部使用此context的时候，建议判断Context是否为空。
     */
    public static Context get() {
        return sContext;
    }

    /**
     * 强制引用ApplicationContext的代码
     *
     * @param context context
     */
    public static void holdContext(Context context) {
        if (context != null) {
            sContext = context.getApplicationContext();
        }
    }
}
