// Stand-in for the Unity engine's player class (Unity is not rebuilt): only the field the bridges
// read. The host (the Unity runtime, here the example or a test) sets it to its running Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
