// Stand-in for the Unity engine's UnityPlayer (the engine can't run here): it keeps every message
// sent to a game object, in order, and prints one line for each.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Each message as {gameObject, method, message}, oldest first. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] {gameObject, method, message});
        System.out.println("[Unity] " + gameObject + "." + method + "(" + message + ")");
    }
}
