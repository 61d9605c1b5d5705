// Stand-in for Unity's Android player, which the game's engine supplies: only what the plug-in calls.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public UnityPlayer(Activity activity)
    {
        currentActivity = activity;
    }

    // Unity hands the message to the game object's method; here it is written to the log.
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }

    /**
     * Empty here; Unity's quit ends the player.
     */
    public void quit()
    {
    }
}
