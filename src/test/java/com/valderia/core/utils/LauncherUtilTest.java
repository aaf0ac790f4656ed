/*
 * Robolectric tests of LauncherUtil's launch bookkeeping in shared preferences: total launches,
 * distinct launch days, the consecutive-day streak, days since the last launch, and the
 * first-launch flags.
 */
package com.valderia.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valderia.core.utils.io.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void twoLaunchesOnOneDayCountTwiceAndOneDay() {
        // Before any onLauncher call, the app counts as launched for the first time.
        assertTrue(LauncherUtil.isFirstLaunchApp(context));
        LauncherUtil.onLauncher(context);
        LauncherUtil.onLauncher(context);

        // Two launches on one day give 2 launches but only 1 launch day and a streak of 1.
        assertEquals(2, LauncherUtil.getLauncherCount(context));
        assertEquals(1, LauncherUtil.getLauncherDayCount(context));
        assertEquals(1, LauncherUtil.getContinuLauncherDayCount(context));
        assertFalse(LauncherUtil.isFirstLaunchApp(context));
        assertFalse(LauncherUtil.isFirstLaunchCurVersion(context));
    }

    @Test
    public void launchAfterYesterdayExtendsTheStreakAndAfterAGapRestartsIt() {
        LauncherUtil.onLauncher(context);
        // Backdating the last launch by one day makes the next launch a new, consecutive day: days
        // 2, streak 2.
        PreferencesUtil.putLong(context, LauncherUtil.PRE_NAME, LauncherUtil.KEY_LAST_LAUNCH_TIME,
                System.currentTimeMillis() - LauncherUtil.TIME_ONEDAY);
        LauncherUtil.onLauncher(context);
        assertEquals(2, LauncherUtil.getLauncherDayCount(context));
        assertEquals(2, LauncherUtil.getContinuLauncherDayCount(context));

        PreferencesUtil.putLong(context, LauncherUtil.PRE_NAME, LauncherUtil.KEY_LAST_LAUNCH_TIME,
                System.currentTimeMillis() - 3 * LauncherUtil.TIME_ONEDAY);
        assertEquals(3, LauncherUtil.getNotLaunchDayCount(context));
        LauncherUtil.onLauncher(context);
        assertEquals(3, LauncherUtil.getLauncherDayCount(context));
        assertEquals(1, LauncherUtil.getContinuLauncherDayCount(context));
    }
}
