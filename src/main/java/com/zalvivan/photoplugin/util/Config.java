/*
 * Holds the shared log switch, the log tag, and the Unity object and method that receive picker
 * results.
 */
package com.zalvivan.photoplugin.util;

public class Config {
	
	public static boolean LOG_ENABLED = false;
	public static final String TAG = "zalvivanPhotoPlugin"; 
	public static final String GO_NAME = "PhotoManagerAndroid"; 
	public static final String GO_METHOD = "SetResult"; 

	public static void LogEnabled(){
		LOG_ENABLED = true;
		Logger.logMethodCallWithStrings("Config", "LogEnabled", null);
	}
	
}
