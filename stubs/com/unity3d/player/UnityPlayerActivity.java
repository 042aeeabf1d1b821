// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity, which a game's Unity supplies; not in the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's, which creates and shows the player.
 */
public class UnityPlayerActivity extends Activity
{
}
