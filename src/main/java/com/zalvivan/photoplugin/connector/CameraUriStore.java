package com.zalvivan.photoplugin.connector;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Keeps the last camera output uri in private shared preferences so it outlives this process.
 */
public final class CameraUriStore
{
	private static CameraUriStore instance = null;
	private static SharedPreferences preferences;
	private static final String prefsName = "fgew67658765452465j6uiu";
	private static final String cameraUriKey = "KEY_CAMERA_URI";
	
	/**
	 * Reloaded on every call from the given context, so no setup call is needed first.
	 */
	private static void initPreferences(Context context){
		preferences = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
	}
	
	public static CameraUriStore getInstance(){
		if (instance == null) {
			instance = new CameraUriStore();
		}
		return instance;		
	}

	/**
	 * Get the camera uri from the shared preferences
	 * @param ctx context of the requester
	 * @return the stored camera uri, or null if not found.
	 */
	public String getCameraUri(Context ctx){
		initPreferences(ctx);
		return preferences.getString(cameraUriKey, null);
	}
	
	/**
	 * Save the camera uri to the shared preferences
	 * @param ctx context of the requester
	 * @param uri uri to save
	 */
	public void saveCameraUri (Context ctx, String uri)
     	  throws Exception{
		
		initPreferences(ctx);
		Editor editor = preferences.edit();
		editor.putString(cameraUriKey, uri);
		// commit writes synchronously; false means the uri was not stored.
		if (!editor.commit()) {
			throw new Exception("Unable to commit camera uri preference");
		}
	}
}
