// Stand-in for the Unity engine's player, which no registry serves: there is no engine here, so a
// message sent to it is recorded and printed as the engine would receive it (object, method,
// message).
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    /**
     * Every message sent, in order, as {gameObject, methodName, message}.
     */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        messages.add(new String[]{gameObject, methodName, message});
        System.out.println("unity <- " + gameObject + "." + methodName + "(" + message + ")");
    }
}
