// Stand-in for the Unity game's activity from Firebase's Unity plug-in.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity
{
}
