/*
 * Launches the system gallery picker or camera and turns the returned image into a file path
 * string for Unity, optionally rescaled to a JPEG. startGallery or startCamera record the scale
 * flag and start an activity for result with a request code. handleActivityResult, called from the
 * host activity, matches that code, resolves the MediaStore row to a path and, if scaling is on,
 * writes a scaled copy to scaledPath. The scale settings are static and shared by all callers.
 * Results are a path or one of cancelled, scaleerror or unavailable.
 */
package com.zalvivan.photoplugin.connector;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalvivan.photoplugin.util.Config;
import com.zalvivan.photoplugin.util.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public final class PhotoConnector
{
	private static PhotoConnector instance;
	/**
	 * These request codes tell the two flows apart in handleActivityResult, which ignores any
	 * other code.
	 */
	private static final int REQUEST_GALLERY = 100;
	private static final int REQUEST_CAMERA = 200;
	private static String scaledPath;
	private static int height;
	private static int width;
	private static int jpegQuality;
	/**
	 * The MediaStore row the camera writes into lives only in this object, so CameraUriStore keeps
	 * a persisted copy.
	 */
	private Uri cameraUri;
	private static boolean scaleEnabled;
	
	public static void InitScaleParams(String scaledPath, int width, int height, int quality)
	{
		Logger.logMethodCallWithStrings("PhotoConnector", "InitScale", new String[]{
				String.valueOf(scaleEnabled), scaledPath, String.valueOf(width), String.valueOf(height), String.valueOf(quality)
		});
		PhotoConnector.scaledPath = scaledPath;
		PhotoConnector.width = width;
		PhotoConnector.height = height;
		PhotoConnector.jpegQuality= quality;
	}
	
	public static PhotoConnector getInstance(){
		if (instance == null) {
			instance = new PhotoConnector();
		}
		return instance;		
	}
	
	/**
	 * Resolves a MediaStore content uri to a file path through the DATA column, or null when the
	 * provider has no such row or column.
	 */
	private static String getPathFromUri(Uri contentUri, Context ctx) 
	{
		Logger.logMethodCallWithStrings("PhotoConnector", "getPath", new String[]{contentUri.toString()});
        String [] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = ctx.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        // A provider without the DATA column gives index -1, and an empty cursor has no first row;
        // both yield null, which callers report as cancelled.
        String path = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return path;
	}
	
	private static boolean isIntentAvailable(Context context, String action) {
	    Logger.logMethodCallWithStrings("PhotoConnector", "isIntentAvailable", new String[]{action});
	    PackageManager packageManager = context.getPackageManager();
	    Intent intent = new Intent(action);
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    
	    // True when at least one activity can handle the bare action with the default category.
	    return list.size() > 0;
	}

	private static boolean scaleImage(String from, String to, int newWidth, int newHeight, int quality){
		Logger.logMethodCallWithStrings("PhotoConnector", "ScaleImage", new String[]{from, to});
		boolean ok = true;
		
		// first pass only reads the image dimensions
		Options o = new Options();
		o.inJustDecodeBounds = true;		
		try
		{
			FileInputStream in = new FileInputStream(from);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			Logger.logDebug("outWidth:"+o.outWidth);
			Logger.logDebug("outHeight:"+o.outHeight);

			// The scale maps the source's shorter side onto the larger target dimension, keeping
			// the aspect ratio. For example, a 4000x3000 image with a target of 800x600 gives a
			// scale of 800/3000, about 0.267, and an output of about 1066x800.
			float min = Math.min(o.outWidth, o.outHeight);
			float max = Math.max(newWidth, newHeight);
			float scale = max/min;
			int outW = (int) (o.outWidth*scale);
			int outH = (int) (o.outHeight*scale);
			
			Options o2 = new Options();
			// Decoding subsamples by the integer part of 1/scale to save memory, which is 3 in the
			// example. When scale is 1 or more this gives 1 or 0, which BitmapFactory treats as no
			// subsampling, and createScaledBitmap then sets the exact size.
			o2.inSampleSize = (int)(1/scale);
			Bitmap bmp = BitmapFactory.decodeFile(from, o2);

			// A file that cannot be decoded fails the scale, and the caller reports it as
			// scaleerror.
			if (bmp == null) {
				return false;
			}
			Logger.logDebug("outWidth scaled:"+o.outWidth*scale);
			Logger.logDebug("outHeight scaled:"+o.outHeight*scale);

			bmp = Bitmap.createScaledBitmap(bmp, outW, outH, false);
			
			try
			{
				FileOutputStream out = new FileOutputStream(to);
				bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
				out.flush();
				out.close();
			}
			catch (IOException e)
			{
				ok = false;
			}
		}
		catch (IOException e)
		{
			ok = false;
		}
		return ok;
	}

	
	/**
	 * Returns null for unknown request codes, and "cancelled" when the user backs out or no camera
	 * uri or image path is known. Otherwise it returns the image path, replaced by scaledPath after
	 * a successful scale.
	 */
	final public String handleActivityResult(int requestCode, int resultCode, Intent data, Context ctx){
		Logger.logMethodCall("PhotoConnector", "OnActivityResult", new Object[]{
				requestCode, resultCode, data
		});
		String path = null;
		if (resultCode == Activity.RESULT_OK){
			switch (requestCode) {
				case REQUEST_GALLERY:
					Uri galleryUri = data.getData();
					path = getPathFromUri(galleryUri, ctx);
					if (path == null){
						path = "cancelled";
						break;
					}
					if (scaleEnabled){
						if (scaleImage(path, scaledPath, width, height, jpegQuality)){							
			            	path = scaledPath;
			            }
						else{
							path = "scaleerror";
						}
					}
					
					break;
				case REQUEST_CAMERA:

					// the instance may have been recreated, fall back to the stored uri
					if (cameraUri==null){
						// startCamera saved this uri before launching the camera, so it is still
						// readable when this object has been created anew.
						String uri = CameraUriStore.getInstance().getCameraUri(ctx);
						if (uri==null){
							path = "cancelled";
							break;
						}
						cameraUri = Uri.parse(uri);
					}
					
					Logger.logDebug("trying to get camera image path with uri: "+cameraUri.toString());
					path = getPathFromUri(cameraUri, ctx);
					if (path == null){
						path = "cancelled";
						break;
					}
					if (scaleEnabled){
						if (scaleImage(path, scaledPath, width, height, jpegQuality)){
			            	path = scaledPath;
			            }
						else{
							path = "scaleerror";
						}
					}
					
					break;
				default:
					break;
			}	
		}
		else if (requestCode == REQUEST_GALLERY || requestCode == REQUEST_CAMERA){
			path = "cancelled";
		}
		return path;
    }
	
	
	final public void startGallery(Activity context, boolean scaleEnabled){
		Logger.logMethodCallWithStrings("PhotoConnector", "startGallery", null);
		// The flag is stored statically and read when the result arrives, so the latest start call
		// decides whether that result is scaled.
		PhotoConnector.scaleEnabled = scaleEnabled;
		if(isIntentAvailable(context, Intent.ACTION_PICK)) {
			Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			gallery.setType("image/*");
			context.startActivityForResult(Intent.createChooser(gallery, "Select Picture"),REQUEST_GALLERY);
		} else {
			Logger.logDebug("intent not available");
			// With no handler, the outcome goes straight to Unity instead of through
			// onActivityResult.
			UnityPlayer.UnitySendMessage(Config.GO_NAME, Config.GO_METHOD, "unavailable");
		}
	}
	
	public final void startCamera(Activity context, boolean scaleEnabled){
		Logger.logMethodCallWithStrings("PhotoConnector", "startCamera", null);
		PhotoConnector.scaleEnabled = scaleEnabled;
		if(isIntentAvailable(context, MediaStore.ACTION_IMAGE_CAPTURE)) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "userphoto.jpg");
			values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
			// Inserting an empty MediaStore row yields the content uri the camera app is asked to
			// fill through EXTRA_OUTPUT. handleActivityResult later resolves that same row to a
			// path.
			cameraUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			
			try{
				CameraUriStore.getInstance().saveCameraUri(context.getApplicationContext(), cameraUri.toString());
			}
			catch(Exception e){
				// A failed save is only printed and the capture still starts. The result then
				// depends on cameraUri surviving in this object.
				e.printStackTrace();
			}
			
	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
	        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
	        
			context.startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CAMERA);	
		} 
		else {
			Logger.logDebug("intent not available");
			UnityPlayer.UnitySendMessage(Config.GO_NAME, Config.GO_METHOD, "unavailable");
		}
	}
}
