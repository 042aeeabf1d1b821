// Stand-in for Unity's com.unity3d.player.UnityPlayer, which a game's Unity supplies; not in the plug-in's jar.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	/**
	 * Writes what the game object would receive to the Android log under the tag "Unity".
	 */
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		// Unity would call the method on the game object; this stub delivers nothing.
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
