/*
 * Checks that SDKConfigManager reads keys from the app's sdkinfo config, gives the caller's
 * default for a key it lacks, and reports the distributor named there as final when the test APK
 * carries no channel.
 */
package com.valderia.core.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDKConfigManagerTest {

    @Test
    public void readsSdkinfoAndKeepsItsDistributorWhereTheApkCarriesNoChannel() {
        Context context = RuntimeEnvironment.getApplication();
        SDKConfigManager config = SDKConfigManager.getInstance();
        assertEquals("light_client_log", config.getStringConfig("analyze_flow", context));
        assertEquals("fallback", config.getStringConfig("game_id", context, "fallback"));
        assertEquals("official", config.getFinalDistributor(context));
    }
}
