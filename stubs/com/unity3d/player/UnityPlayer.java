// Stand-in for Unity's UnityPlayer, which a Unity game brings: only what the plug-in calls. It
// holds the game's activity and logs each message to the game under the tag "Unity". Not in the jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        // Only logs here; Unity delivers it to the GameObject.
        Log.v("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
