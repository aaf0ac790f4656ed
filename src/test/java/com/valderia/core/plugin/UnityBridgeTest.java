/*
 * Checks that UnityBridge.callBackToUnity hands the method name and payload to UnityPlayer as a
 * message to a fixed engine object.
 */
package com.valderia.core.plugin;

import static org.junit.Assert.assertArrayEquals;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class UnityBridgeTest {

    @Test
    public void callBackReachesTheEngineObject() {
        UnityBridge.callBackToUnity("onRewarded", "{\"amount\":1}");
        assertArrayEquals(new String[]{"MopubManager", "onRewarded", "{\"amount\":1}"},
                UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
    }
}
