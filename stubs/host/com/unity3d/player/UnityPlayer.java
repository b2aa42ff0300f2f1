// Stand-in for Unity's com.unity3d.player.UnityPlayer, on the test and example class path only.
// It keeps every message it is given, so tests can read what the SDK sent to the game.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    /** Each message as {gameObject, method, message}, in the order received. */
    public static final List<String[]> MESSAGES = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String obj, String method, String msg) {
        MESSAGES.add(new String[] {obj, method, msg});
    }
}
