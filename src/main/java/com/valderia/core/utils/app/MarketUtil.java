package com.valderia.core.utils.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.io.PreferencesUtil;
import com.valderia.core.utils.text.StringUtil;
import com.valderia.core.utils.ui.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MarketUtil {

    /**
     * Store package names, matched case-insensitively against the package of each resolved
     * component; playStorePackage also gets the best rank in valueofPkg.
     */
    static final String wandoujiaPackage = "com.wandoujia.phoenix2";
    static final String qihooAppStorePackage = "com.qihoo.appstore";
    static final String tencentYybPackage = "com.tencent.android.qqdownloader";
    static final String playStorePackage = "com.android.vending";
    static final String pandaSpacePackage = "com.dragon.android.pandaspace";
    static final String baiduMarketPackage = "com.baidu.appsearch";


    /**
     * Returns one intent per activity that resolves a market search for appName, each pinned with
     * setClassName so starting it goes straight to that store without a chooser. A null context
     * gives an empty list, and appName is appended to the URI as given.
     */
    public static List<Intent> getEnableSearchMarkets(Context context, String appName) {

        List<Intent> list = new ArrayList<Intent>();

        if (context == null)
            return list;

        PackageManager pm = context.getPackageManager();

        // The probe intent is used only for the query; a fresh intent is built per result so each
        // can carry its own component.
        Intent test = new Intent(Intent.ACTION_VIEW);
        test.setData(Uri.parse("market://search?q=" + appName));
        List<ResolveInfo> ris = pm.queryIntentActivities(test, 0);

        int n = ris.size();
        for (int i = 0; i < n; i++) {
            ActivityInfo ai = ris.get(i).activityInfo;
            String marketPackage = ai.packageName;
            String name = ai.name;

            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://search?q=" + appName));
            marketIntent.setClassName(marketPackage, name);
            list.add(marketIntent);
        }
        return list;
    }

    /**
     * Details-page counterpart of getEnableSearchMarkets; it returns an empty list, not null, when
     * nothing resolves or the context is null, and gotoMarket calls size() on the result without a
     * null check.
     */
    public static List<Intent> getMarkAppList(Context context, String packageName) {

        List<Intent> list = new ArrayList<Intent>();

        if (context == null)
            return list;

        PackageManager pm = context.getPackageManager();

        Intent test = new Intent(Intent.ACTION_VIEW);
        test.setData(Uri.parse("market://details?id=" + packageName));
        List<ResolveInfo> ris = pm.queryIntentActivities(test, 0);

        int n = ris.size();
        for (int i = 0; i < n; i++) {
            ActivityInfo ai = ris.get(i).activityInfo;
            String marketPackage = ai.packageName;
            String name = ai.name;

            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id="
                    + packageName));
            marketIntent.setClassName(marketPackage, name);
            list.add(marketIntent);
        }
        return list;
    }

    /**
     * Two launches happen in order: the store app is started with CLEAR_TOP, then, if that store
     * resolves the details URI, its details intent is started with CLEAR_TASK added. If the store
     * does not resolve the URI, no details page opens.
     */
    public static void goto360Market(Activity context, String packageName) {

        IntentUtil.startActivityByPackageName(context, qihooAppStorePackage, Intent.FLAG_ACTIVITY_CLEAR_TOP);

        List<Intent> intents = getMarkAppList(context, packageName);
        if (intents != null) {
            for (Intent intent : intents) {
                if (qihooAppStorePackage
                        .equalsIgnoreCase(intent.getComponent().getPackageName())) {
                    // getComponent is never null here because getMarkAppList sets a class name on
                    // every intent it returns.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    break;
                }
            }
        }
    }


    /**
     * Same two-step launch as goto360Market, for pandaSpacePackage.
     */
    public static void goto91Market(Activity context, String packageName) {

        IntentUtil.startActivityByPackageName(context, pandaSpacePackage, Intent.FLAG_ACTIVITY_CLEAR_TOP);

        List<Intent> intents = getMarkAppList(context, packageName);
        if (intents != null) {
            for (Intent intent : intents) {
                if (pandaSpacePackage
                        .equalsIgnoreCase(intent.getComponent().getPackageName())) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    break;
                }
            }
        }

    }

    /**
     * Same two-step launch as goto360Market, for baiduMarketPackage.
     */
    public static void gotoBaiduMarket(Activity context, String packageName) {

        IntentUtil.startActivityByPackageName(context, baiduMarketPackage, Intent.FLAG_ACTIVITY_CLEAR_TOP);

        List<Intent> intents = getMarkAppList(context, packageName);
        if (intents != null) {
            for (Intent intent : intents) {
                if (baiduMarketPackage
                        .equalsIgnoreCase(intent.getComponent().getPackageName())) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    break;
                }
            }
        }
    }

    /**
     * Returns 1 when no store resolves the details URI, otherwise 0, even if startActivity throws,
     * since that is only logged. In the ordering the first rule that applies wins:
     * preferredPackage first, the caller's own package last, then, when needFeedback is set,
     * stores not yet marked ahead of marked ones, then the lower valueofPkg rank.
     */
    public static int gotoMarket(Context context, String packageName,
                                 final String preferredPackage, final boolean needFeedback) {

        List<Intent> intents = getMarkAppList(context, packageName);
        if (intents.size() <= 0)
            return 1;

        final String ownPackage = context.getPackageName();

        // Example with needFeedback true, no preferred package and two unmarked stores ranked 1
        // and 100: rank 1 sorts first, is launched and then marked; on the next call the feedback
        // rule puts the unmarked rank-100 store ahead of it.
        Collections.sort(intents, new Comparator() {

            public int compare(final Object a, final Object b) {
                String packageNamea = ((Intent) a).getComponent()
                        .getPackageName();
                String packageNameb = ((Intent) b).getComponent()
                        .getPackageName();
                int rankA = MarketUtil.valueofPkg(context, packageNamea);
                int rankB = MarketUtil.valueofPkg(context, packageNameb);

                // Checked first so that two intents from the same store compare equal even when
                // that store is the preferred one.
                if (packageNamea.equalsIgnoreCase(packageNameb))
                    return 0;
                // equalsIgnoreCase returns false for a null argument, so a null preferredPackage
                // simply skips this rule.
                if (packageNamea.equalsIgnoreCase(preferredPackage))
                    return A_BEFORE_B;
                if (packageNameb.equalsIgnoreCase(preferredPackage))
                    return A_AFTER_B;

                if (packageNamea.equalsIgnoreCase(ownPackage))
                    return A_AFTER_B;
                if (packageNameb.equalsIgnoreCase(ownPackage))
                    return A_BEFORE_B;

                if (!PreferencesUtil.isFeedbackedMarket(context, packageNamea)
                        && PreferencesUtil.isFeedbackedMarket(context,
                        packageNameb) && needFeedback) {
                    // 商场b有反馈，a没有

                    return -1;
                }

                if (PreferencesUtil.isFeedbackedMarket(context, packageNamea)
                        && !PreferencesUtil.isFeedbackedMarket(context,
                        packageNameb) && needFeedback) {
                    // 商场 a有反馈，b 无
                    return 1;
                }

                return (rankA < rankB ? -1 : (rankA == rankB ? 0 : 1));
            }
        });

        Intent intent = intents.get(0);
        try {
            // setFlags replaces all flags with NEW_TASK, which startActivity requires when context
            // is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LogUtil.e(intent.toUri(0));
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(new Throwable().getStackTrace()[0].toString()
                            + " Exception ",
                    e);
        }
        // The chosen store is marked even if startActivity threw, so later calls with needFeedback
        // move it behind unmarked stores.
        if (needFeedback) {
            String packageNamea = intent.getComponent().getPackageName();
            if (!PreferencesUtil.isFeedbackedMarket(context, packageNamea))
                PreferencesUtil.setFeedbackMarket(context, packageNamea);
        }
        return 0;
    }

    /**
     * packageName is the store app and appid the package whose details page is shown; a blank
     * store name returns before anything launches.
     */
    public static void gotoOtherMarket(Activity context, String packageName,
                                       String appid) {

        if (StringUtil.isBlank(packageName))
            return;

        IntentUtil.startActivityByPackageName(context, packageName, Intent.FLAG_ACTIVITY_CLEAR_TOP);

        List<Intent> intents = getMarkAppList(context, appid);
        if (intents != null) {
            for (Intent intent : intents) {
                if (packageName.equalsIgnoreCase(intent.getComponent()
                        .getPackageName())) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    break;
                }
            }
        }
    }

    /**
     * setPackage restricts resolution to prefMarket, so only that store's activities are
     * candidates. Returns 1 when none resolves, otherwise 0.
     */
    public static int gotoPrefMarket(Context context, String appid, String prefMarket) {

        List<Intent> list = new ArrayList<Intent>();

        PackageManager pm = context.getPackageManager();

        Intent test = new Intent(Intent.ACTION_VIEW);
        // setPackage applies only to the probe; each result intent is rebuilt with an explicit
        // class name instead.
        test.setPackage(prefMarket);
        test.setData(Uri.parse("market://details?id=" + appid));
        List<ResolveInfo> ris = pm.queryIntentActivities(test, 0);
        int n = ris.size();
        for (int i = 0; i < n; i++) {
            ActivityInfo ai = ris.get(i).activityInfo;
            String marketPackage = ai.packageName;
            String name = ai.name;

            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + appid));
            marketIntent.setClassName(marketPackage, name);
            list.add(marketIntent);
        }

        if (list.size() <= 0)
            return 1;
        // With several matching activities the first one the query returned is used, with no
        // ranking.
        Intent intent = list.get(0);
        try {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LogUtil.e(intent.toUri(0));
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(new Throwable().getStackTrace()[0].toString()
                            + " Exception ",
                    e);
        }
        return 0;
    }

    /**
     * Opens this app's own details page with no preferred store and needFeedback set, so repeated
     * calls rotate through stores as each gets marked; any exception, including one from a null
     * context, is swallowed.
     */
    public static void gotoRate(Context context) {
        try {
            gotoMarket(context, context.getPackageName(), null, true);
        } catch (Exception e) {
        }
    }

    public static void gotoWdjMarket(Activity context, String packageName) {

        IntentUtil.startActivityByPackageName(context, wandoujiaPackage, Intent.FLAG_ACTIVITY_CLEAR_TOP);

        List<Intent> intents = getMarkAppList(context, packageName);
        if (intents != null) {
            for (Intent intent : intents) {
                if (wandoujiaPackage
                        .equalsIgnoreCase(intent.getComponent().getPackageName())) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    break;
                }
            }
        }
    }

    public static void gotoYybMarket(Activity context, String packageName) {

        IntentUtil.startActivityByPackageName(context, tencentYybPackage, Intent.FLAG_ACTIVITY_CLEAR_TOP);

        List<Intent> intents = getMarkAppList(context, packageName);
        if (intents != null) {
            for (Intent intent : intents) {
                if (tencentYybPackage
                        .equalsIgnoreCase(intent.getComponent().getPackageName())) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    break;
                }
            }
        }
    }

    /**
     * Uses the same preferred, own-package and rank ordering as gotoMarket but without feedback
     * flags; when no store resolves the search, a centered toast is shown and nothing launches.
     */
    public static void searchOnMarket(final Context context, String appName, final String preferredPackage) {

        List<Intent> intents = getEnableSearchMarkets(context, appName);
        if (intents.size() <= 0) {
            ToastUtil.center("对不起，没有在手机中发现电子市场", context);
            return;
        }

        final String ownPackage = context.getPackageName();

        Collections.sort(intents, new Comparator() {

            public int compare(final Object a, final Object b) {
                String packageNamea = ((Intent) a).getComponent()
                        .getPackageName();
                String packageNameb = ((Intent) b).getComponent()
                        .getPackageName();
                int rankA = MarketUtil.valueofPkg(context, packageNamea);
                int rankB = MarketUtil.valueofPkg(context, packageNameb);

                if (packageNamea.equalsIgnoreCase(packageNameb))
                    return 0;
                if (packageNamea.equalsIgnoreCase(preferredPackage))
                    return -1;
                if (packageNameb.equalsIgnoreCase(preferredPackage))
                    return 1;

                if (packageNamea.equalsIgnoreCase(ownPackage))
                    return 1;
                if (packageNameb.equalsIgnoreCase(ownPackage))
                    return-1;

                return (rankA < rankB ? -1 : (rankA == rankB ? 0 : 1));
            }
        });

        Intent intent = intents.get(0);
        try {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(new Throwable().getStackTrace()[0]
                            .toString()
                            + " Exception ",
                    e);
        }
    }

    /**
     * 市场优先级，值越小越优先
     */
    public static int valueofPkg(Context context, String packageName) {
        // Ranks only matter relative to each other in the comparators. Any package not listed,
        // including null, gets 100, so unlisted stores tie and, as Collections.sort is stable,
        // keep the order the query returned them in.
        if (playStorePackage.equalsIgnoreCase(packageName))
            return 1;
        if ("com.hiapk.marketpho".equalsIgnoreCase(packageName))
            return 10;
        if ("cn.goapk.market".equalsIgnoreCase(packageName))
            return 20;
        if ("com.tencent.android.qqdownloader".equalsIgnoreCase(packageName))
            return 30;
        if ("com.yingyonghui.market".equalsIgnoreCase(packageName))
            return 35;
        if ("com.eoemobile.netmarket".equalsIgnoreCase(packageName))
            return 40;
        if ("com.nduoa.nmarket".equalsIgnoreCase(packageName))
            return 50;
        return 100;
    }

    /**
     * Return values used by gotoMarket's comparator for the preferred and own-package rules;
     * searchOnMarket writes the same numbers as literals.
     */
    public static int A_BEFORE_B = -1;
    public static int A_AFTER_B = 1;
}
