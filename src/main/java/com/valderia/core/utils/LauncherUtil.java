/*
 * Tracks app launches in the preference store named by PRE_NAME: a total launch count, the last
 * launch time, the number of distinct calendar days with a launch, a streak of consecutive launch
 * days, and first-launch flags per install and per version code. onLauncher is meant to run once
 * per launch. It bumps the count and records now as the last launch time. It then either seeds the
 * day counters on the first launch, or compares the previous time with now to advance them.
 * Getters read the same keys, with defaults that describe a fresh install.
 */
package com.valderia.core.utils;

import android.content.Context;
import android.util.Log;

import com.valderia.core.utils.io.PreferencesUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class LauncherUtil {
    static final String KEY_FIRST_LAUNCH = "first_launch";

    static final String KEY_LAST_LAUNCH_TIME = "last_launch_time";
    static final String KEY_LAUNCH_DAY_COUNT = "launch_day_count";
    static final String KEY_CONTINU_LAUNCH_DAY_COUNT = "continu_launch_day_count";
    public static final String PRE_NAME = "launch_pre";

    /**
     * One hour in milliseconds; TIME_ONEDAY (86,400,000) serves both as a day length and as the
     * window for the consecutive-day check.
     */
    public static final long TIME_ONEHOUSE = 1 * 60 * 60 * 1000;
    public static final long TIME_ONEDAY = 24 * TIME_ONEHOUSE;
    public static final long TIME_ONEMINUTE = 60 * 1000;

    public static final String KEY_LAST_SHARE_TIME = "last_share_time";

    /**
     * 判断两个时间戳是不是同一天
     */
    private static boolean isSameDay(long lastTime, long currenetTime) {
        Date lastDate = new Date(lastTime);
        Date currentDate = new Date(currenetTime);
        // Fields are read in the default time zone, so two times minutes apart across local
        // midnight count as different days.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(lastDate);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(currentDate);
        boolean sameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        boolean sameMonth = sameYear && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        boolean sameDay = sameMonth && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
        return sameDay;
    }

    /**
     * 判断两个时间戳是不是相邻的连续天
     */
    private static boolean isPreviousDay(long lastTime, long currentTime) {
        Date lastDate = new Date(lastTime);
        Date currenetDate = new Date(currentTime);

        // Formatting now as yyyy-MM-dd and parsing it back truncates it to local midnight today.
        // The gap from that midnight back to the last launch lies in (0, one day] only when the
        // last launch fell on the previous calendar day. Example: last launch at 23:30 yesterday,
        // now 08:00, gives a 30-minute gap and returns true. Last launch at 10:00 two days ago
        // gives 38 hours and returns false.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String curDateStr = simpleDateFormat.format(currenetDate);
        // If parsing fails, preDate stays at the moment of this call, so the gap is then measured
        // from that moment rather than from midnight.
        Date preDate = new Date();
        try {
            preDate = simpleDateFormat.parse(curDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long result = preDate.getTime() - lastDate.getTime();
        if (result <= 0) {
            return false;
        }
        return result > 0 && result <= TIME_ONEDAY;
    }

    public static int getContinuLauncherDayCount(Context context) {
        // Defaults to 1, so a streak reads as one day before anything has been written.
        return PreferencesUtil.getInt(context, PRE_NAME, KEY_CONTINU_LAUNCH_DAY_COUNT, 1);
    }

    public static long getLastLaunchTime(Context context) {
        return PreferencesUtil.getLong(context, PRE_NAME, KEY_LAST_LAUNCH_TIME, 0);
    }

    public static int getLauncherCount(Context context) {
        int result = 0;
        try {
            result = PreferencesUtil.getInt(context, PRE_NAME, "lc_count", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int getLauncherDayCount(Context context) {
        return PreferencesUtil.getInt(context, PRE_NAME, KEY_LAUNCH_DAY_COUNT, 0);
    }

    public static int getNotLaunchDayCount(Context context) {
        long now = System.currentTimeMillis();
        long lastLaunchTime = LauncherUtil.getLastLaunchTime(context);
        // Counts whole 24-hour periods since the last stored launch, rounded down: 50 hours gives
        // 2. A last time equal to or after now gives 0.
        long res = (now - lastLaunchTime);
        if (res <= 0)
            return 0;

        return (int) (res / TIME_ONEDAY);
    }

    public static boolean isFirstLaunchApp(Context context) {
        return PreferencesUtil.getBoolean(context, PRE_NAME, KEY_FIRST_LAUNCH, true);
    }

    public static boolean isFirstLaunchCurVersion(Context context) {
        try {
            // The key carries the version code, for example first_launch42. onLauncher clears this
            // flag only on the install's first launch, so after a version change it stays true
            // until setNotFirstLaunchCursion runs again. A failed package lookup also reports
            // true.
            int currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return PreferencesUtil.getBoolean(context, PRE_NAME, "first_launch" + currentVersionCode, true);
        } catch (Exception e) {
            LogUtil.e(new Throwable().getStackTrace()[0].toString() + " Exception ", e);
            return true;
        }
    }

    public static void onLauncher(Context context) {
        try {
            PreferencesUtil.putInt(context, PRE_NAME, "lc_count", LauncherUtil.getLauncherCount(context) + 1);

            long now = System.currentTimeMillis();
            // Reads the previous time before it is overwritten, because the day comparisons below
            // need the earlier value.
            long lastLaunchTime = LauncherUtil.getLastLaunchTime(context);
            PreferencesUtil.putLong(context, PRE_NAME, KEY_LAST_LAUNCH_TIME, now);
            if (LauncherUtil.isFirstLaunchApp(context)) {
                //第一次本机启动 初始化数据
                PreferencesUtil.putLong(context, PRE_NAME, KEY_LAST_LAUNCH_TIME, now);
                // First launch sets the day count to 1 and clears both first-launch flags; the
                // streak keeps its default of 1.
                LauncherUtil.setLauncherDayCount(context, 1);
                LauncherUtil.setNotFirstLaunchCursion(context);
            } else {
                //非第一次本机启动  统计今日第一次启动数据
                int launchDayCount = LauncherUtil.getLauncherDayCount(context);
                // A relaunch on the same calendar day changes neither day counter.
                if (!isSameDay(lastLaunchTime, now)) {
                    LauncherUtil.setLauncherDayCount(context, launchDayCount + 1);

                    // Example: launches on Monday and Tuesday raise the streak from 1 to 2;
                    // skipping Wednesday and launching Thursday resets it to 1.
                    if (isPreviousDay(lastLaunchTime, now)) {
                        // 如果上次运行时间为昨天，则连续启动日 +1
                        LauncherUtil.setContinuLauncherDayCount(context, getContinuLauncherDayCount(context) + 1);
                    } else {
                        setContinuLauncherDayCount(context, 1);
                    }
                }
            }
        } catch (Throwable t) {
            // Every Throwable is swallowed, so a failure part way through can leave the count
            // incremented while the day counters stay unchanged.
            t.printStackTrace();
        }
    }

    public static void setContinuLauncherDayCount(Context context, int day) {
        Log.d("DialogAskToRate", "setContinuLauncherDayCount---------" + day);
        PreferencesUtil.putInt(context, PRE_NAME, KEY_CONTINU_LAUNCH_DAY_COUNT, day);
    }

    public static void setLauncherDayCount(Context context, int dayCount) {
        PreferencesUtil.putInt(context, PRE_NAME, KEY_LAUNCH_DAY_COUNT, dayCount);
    }

    /**
     * Clears the install-wide flag first, then the flag for the current version code; if the
     * package lookup fails, only the install-wide flag is cleared.
     */
    public static void setNotFirstLaunchCursion(Context context) {
        PreferencesUtil.putBoolean(context, PRE_NAME, KEY_FIRST_LAUNCH, false);
        try {
            int currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            PreferencesUtil.putBoolean(context, PRE_NAME, "first_launch" + currentVersionCode, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
