/*
 * Adds camera-capture and gallery-pick entry points to the Unity player activity, all delegated to
 * the PhotoConnector singleton. When a picker returns, onActivityResult hands the result to that
 * connector and sends any non-null outcome string to the Unity object and method named in Config.
 * InitScaleParams should run before a scaled request, since the connector scales with whatever
 * values it last stored.
 */
package com.zalvivan.photoplugin;

import android.content.Intent;
import android.os.Bundle;

import com.zalvivan.photoplugin.connector.PhotoConnector;
import com.zalvivan.photoplugin.util.Config;
import com.zalvivan.photoplugin.util.Logger;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class UnityAndroidPluginActivity extends UnityPlayerActivity
{

	public void InitScaleParams(String scaledPath, int width, int height, int quality)
	{
		Logger.logMethodEntry("UnityAndroidPluginActivity", "InitScaleParams");
		PhotoConnector.InitScaleParams(scaledPath, width, height, quality);		
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.logMethodEntry("UnityAndroidPluginActivity", "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		
		// Passing this activity lets the connector query the content resolver. A null result means
		// the request code was not one the connector started, so nothing is sent.
		String result = PhotoConnector.getInstance().handleActivityResult(requestCode, resultCode, data, this);
		if (result != null){
			UnityPlayer.UnitySendMessage(Config.GO_NAME, Config.GO_METHOD, result);
		}
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		Logger.logMethodEntry("UnityAndroidPluginActivity", "onCreate");
	}

	@Override
	protected void onStop()
	{
		Logger.logMethodEntry("UnityAndroidPluginActivity", "onStop");
		super.onStop();
	}

	public void startCamera(boolean scaleEnabled)
	{
		Logger.logMethodEntry("UnityAndroidPluginActivity", "startCamera");
		PhotoConnector.getInstance().startCamera(this, scaleEnabled);
	}

	public void startGallery(boolean scaleEnabled)
	{
		Logger.logMethodEntry("UnityAndroidPluginActivity", "startGallery");
		PhotoConnector.getInstance().startGallery(this, scaleEnabled);
	}

}
