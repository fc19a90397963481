// Stand-in for the Unity engine's UnityPlayer: only what the plug-in calls. No engine runs here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    /** The game's activity; Unity sets it when the game starts. */
    public static Activity currentActivity;

    /** Unity would call methodName on gameObject in the scene; here it prints the call. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage(\"" + gameObject + "\", \"" + methodName + "\", \"" + message + "\")");
    }
}
