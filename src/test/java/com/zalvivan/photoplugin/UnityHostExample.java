/*
 * Runs one full pass of the plug-in outside a device, with a photo file given on the command line.
 * It launches the launcher activity, registers a gallery and a camera app, and sets the scale
 * parameters from system properties. It then answers a gallery pick and then a camera capture,
 * each with the same photo bytes, printing all logs to stdout. Its static helpers launch,
 * installApp and write are shared with PhotoPluginTest.
 */
package com.zalvivan.photoplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalvivan.photoplugin.util.Config;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part: Android starts the launcher activity, a gallery and a camera app answer
 * with -Dphoto=FILE, and the game's script calls the plug-in. Run with
 * mvn test -Dtest=UnityHostExample -Dphoto=FILE [-Dscaled=PATH -Dwidth=W -Dheight=H -Dquality=Q -Dscale=BOOL]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		// Sends Robolectric's log lines, including the stub's "Unity" messages, to the console.
		ShadowLog.stream = System.out;
		// The photo property is required; without it Paths.get receives null and throws.
		byte[] photo = Files.readAllBytes(Paths.get(System.getProperty("photo")));
		boolean scale = Boolean.parseBoolean(System.getProperty("scale", "true"));

		// Android: the launcher activity, and the device's gallery and camera apps
		Context context = RuntimeEnvironment.getApplication();
		UnityAndroidPluginActivity activity = (UnityAndroidPluginActivity) launch(context).get();
		installApp(context, Intent.ACTION_PICK);
		installApp(context, MediaStore.ACTION_IMAGE_CAPTURE);

		// the game's script
		Config.LogEnabled();
		// With the defaults 800x600, a 4000x3000 photo's shorter side becomes 800, giving 1066x800
		// in target/scaled.jpg.
		activity.InitScaleParams(System.getProperty("scaled", "target/scaled.jpg"),
				Integer.getInteger("width", 800), Integer.getInteger("height", 600), Integer.getInteger("quality", 80));

		activity.startGallery(scale);
		IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		// The picked row is made only after the gallery was started, as a gallery app would
		// answer.
		Uri picked = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		write(context, picked, photo);
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

		activity.startCamera(scale);
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		Intent capture = camera.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		write(context, (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), photo);
		// Null data, as from a camera that saved to EXTRA_OUTPUT; the plug-in must use its stored
		// URI.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	/**
	 * Starts the activity that the package's launch intent names, as Android does.
	 */
	static ActivityController<? extends Activity> launch(Context context) throws Exception
	{
		// The manifest must declare a launcher activity, or launch is null and the next line
		// throws.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup drives the activity through create, start and resume, as a real launch would.
		return Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
	}

	/**
	 * Registers an activity for Intent(action) so that the plug-in finds an app to hand its pick
	 * or capture to.
	 */
	static void installApp(Context context, String action)
	{
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "device.app";
		app.activityInfo.name = action;
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(action), app);
	}

	static void write(Context context, Uri uri, byte[] bytes) throws Exception
	{
		// Closing the stream before returning makes sure the bytes are all written before any
		// result is delivered.
		try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
			out.write(bytes);
		}
	}
}
