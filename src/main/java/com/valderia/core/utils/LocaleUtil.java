/*
 * Resolves the locale to use for the app, reaching the Android N LocaleList API through reflection
 * and caching the looked-up Method handles in static fields. init must be called first to supply
 * the Resources and application context. Without them, getLocale on N and later falls back to
 * Locale.getDefault(). With them, it first tries to pick, from a default locale list with more
 * than one entry, the first entry matching the locales the app's assets provide. Otherwise it
 * takes entry 0 of the current configuration's locale list. Below N it always returns
 * Locale.getDefault().
 */
package com.valderia.core.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class LocaleUtil {

    private static Resources resources;
    private static Context context;

    /**
     * Non-null once the first batch of reflective lookups has run; checking it keeps that batch to
     * a single run.
     */
    private static Class localeListClass = null;

    private static Method configGetLocalesMethod;
    private static Method localeListGetMethod;
    private static Method localeListIsEmptyMethod;
    private static Method localeListGetDefaultMethod;
    private static Method configSetLocalesMethod;
    private static Method localeListSizeMethod;
    private static Method assetGetNonSystemLocalesMethod;
    private static Method localeListIsPseudoLocalesOnlyMethod;
    private static Method localeListFirstMatchMethod;
    private static Method localeListExtraMethod;


    public static void init(Context appctx, Resources mRes) {
        try {
            resources = mRes;
            // Keeps the application context rather than the one passed in, while mRes is stored as
            // given and used for the asset locale queries.
            context = appctx.getApplicationContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Locale getLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // The first call on N and later loads LocaleList and the two methods needed by the
                // configuration fallback.
                if (localeListClass == null) {
                    localeListClass = Class.forName("android.os.LocaleList");
                    configGetLocalesMethod = Configuration.class.getDeclaredMethod("getLocales");
                    configGetLocalesMethod.setAccessible(true);
                    localeListGetMethod = localeListClass.getDeclaredMethod("get", int.class);
                }

                if (resources != null && context != null) {
                    try {
                        // Second lookup batch, run once after init has supplied resources and
                        // context; localeListIsEmptyMethod marks that it has run.
                        if (localeListIsEmptyMethod == null) {
                            localeListIsEmptyMethod = localeListClass.getDeclaredMethod("isEmpty");
                            localeListIsEmptyMethod.setAccessible(true);
                            localeListGetDefaultMethod = localeListClass.getDeclaredMethod("getDefault");
                            localeListGetDefaultMethod.setAccessible(true);
                            configSetLocalesMethod = Configuration.class.getDeclaredMethod("setLocales", localeListClass);
                            configSetLocalesMethod.setAccessible(true);
                            localeListSizeMethod = localeListClass.getDeclaredMethod("size");
                            localeListSizeMethod.setAccessible(true);
                            assetGetNonSystemLocalesMethod = AssetManager.class.getDeclaredMethod("getNonSystemLocales");
                            assetGetNonSystemLocalesMethod.setAccessible(true);
                            localeListIsPseudoLocalesOnlyMethod = localeListClass.getDeclaredMethod("isPseudoLocalesOnly", String[].class);
                            localeListIsPseudoLocalesOnlyMethod.setAccessible(true);
                            localeListFirstMatchMethod = localeListClass.getDeclaredMethod("getFirstMatchWithEnglishSupported", String[].class);
                            localeListFirstMatchMethod.setAccessible(true);
                        }

                        // LocaleList.getDefault() is the user's preferred list. A best match is
                        // computed only when it has more than one entry, so a single-language
                        // device goes straight to the configuration's first locale.
                        Object locales = localeListGetDefaultMethod.invoke(null);
                        int size = (int) localeListSizeMethod.invoke(locales);
                        String[] localInfo = null;
                        if (size > 1) {
                            // Tries the asset locales that are not system locales first. If those
                            // are all pseudo-locales, it falls back to every asset locale. If
                            // those too are pseudo-only, matching is skipped.
                            localInfo = (String[]) assetGetNonSystemLocalesMethod.invoke(resources.getAssets());
                            if ((boolean) localeListIsPseudoLocalesOnlyMethod.invoke(null, new Object[]{localInfo})) {
                                localInfo = resources.getAssets().getLocales();
                                if ((boolean) localeListIsPseudoLocalesOnlyMethod.invoke(null, new Object[]{localInfo})) {
                                    localInfo = null;
                                }
                            }
                            if (localInfo != null) {
                                // Asks the preferred list for its first match against the asset
                                // locales found above.
                                Locale bestLocale = (Locale) localeListFirstMatchMethod.invoke(locales, new Object[]{localInfo});
                                LogUtil.d("getlocal from bestLocale succeeed:" + bestLocale);
                                return bestLocale;
                            }
                        }
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reached when matching failed or was skipped, or the list had one entry:
                    // returns the first locale of the application context's current configuration.
                    Configuration configurations = context.getResources().getConfiguration();
                    Object localeList = configGetLocalesMethod.invoke(configurations);
                    Locale locale = (Locale) localeListGetMethod.invoke(localeList, 0);
                    LogUtil.d("getlocal from LocaleList succeeed");
                    return locale;
                }

                // Thrown only to reach the catch below and fall through to Locale.getDefault()
                // when init has not supplied both resources and context.
                throw new Exception("need to init LocalUtil");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This log runs only when the N path failed; below N, Locale.getDefault() is the normal
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            LogUtil.d("getlocal from LocaleList fail");

        return Locale.getDefault();
    }
}
