/*
 * Robolectric tests that drive UnityAndroidPluginActivity as the host would and check which
 * messages reach Unity. setUp launches a fresh activity through the package's launch intent and
 * clears the log. Each test then starts a gallery (request 100) or camera (request 200) pick and
 * answers it through the shadow activity. It then compares, in order, the messages that the
 * UnityPlayer stub logged under "Unity". The helpers pop and check started chooser intents, put
 * half black, half white JPEGs into MediaStore rows, and read those rows' file paths back.
 */
package com.zalvivan.photoplugin;

import static com.zalvivan.photoplugin.UnityHostExample.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalvivan.photoplugin.connector.CameraUriStore;
import com.zalvivan.photoplugin.connector.PhotoConnector;
import com.zalvivan.photoplugin.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhotoPluginTest
{
	private UnityAndroidPluginActivity activity;
	/**
	 * Output file in the cache dir that InitScaleParams names for scaled results.
	 */
	private String scaled;

	@Before
	public void setUp() throws Exception
	{
		// static state lasts from one test to the next
		Config.LOG_ENABLED = false;
		// Going through the launch intent also checks that the manifest's launcher is the plug-in
		// activity.
		activity = (UnityAndroidPluginActivity) UnityHostExample.launch(RuntimeEnvironment.getApplication()).get();
		scaled = new File(activity.getCacheDir(), "scaled.jpg").getPath();
		// Clearing here makes logged and assertSent see only the lines this test produced.
		ShadowLog.clear();
	}

	@Test
	public void hostStartsAndStopsThePluginActivity() throws Exception
	{
		Config.LogEnabled();
		ActivityController<? extends Activity> host = UnityHostExample.launch(RuntimeEnvironment.getApplication());
		assertEquals(UnityAndroidPluginActivity.class, host.get().getClass());
		// Pause comes before stop, in Android's lifecycle order, so that onStop is reached and
		// logged.
		host.pause().stop();
		assertTrue(logged("UnityAndroidPluginActivity.onCreate()"));
		assertTrue(logged("UnityAndroidPluginActivity.onStop()"));
	}

	@Test
	public void logsOnlyOnceEnabled()
	{
		// Request code 300 is not a pick, and with logging off nothing is written under
		// Config.TAG.
		activity.onActivityResult(300, Activity.RESULT_OK, null);
		assertTrue(ShadowLog.getLogsForTag(Config.TAG).isEmpty());
		Config.LogEnabled();
		activity.onActivityResult(300, Activity.RESULT_OK, null);
		// The expected text shows RESULT_OK printed as -1 and a null data intent as NULL!!.
		assertTrue(logged("PhotoConnector.OnActivityResult(300, -1, NULL!!)"));
	}

	@Test
	public void otherRequestCodesSendNothing()
	{
		activity.onActivityResult(300, Activity.RESULT_OK, null);
		activity.onActivityResult(300, Activity.RESULT_CANCELED, null);
		// No arguments means no message at all may reach Unity.
		assertSent();
	}

	@Test
	public void galleryPickReachesUnity() throws Exception
	{
		// Without an app registered for ACTION_PICK, startGallery starts nothing and sends
		// unavailable (see galleryErrors).
		installApp(activity, Intent.ACTION_PICK);
		Uri picked = photo(40, 30);
		activity.startGallery(false);
		IntentForResult chooser = started(100, Intent.ACTION_PICK);
		assertEquals("image/*", inner(chooser).getType());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// An unscaled pick sends the row's DATA path, not the content URI.
		assertSent(path(picked));
	}

	@Test
	public void galleryScalesShorterSideToTheLargerAskedSide() throws Exception
	{
		installApp(activity, Intent.ACTION_PICK);
		// Width 80, height 60, quality 90, in the order UnityHostExample also uses.
		activity.InitScaleParams(scaled, 80, 60, 90);
		Uri picked = photo(400, 300);
		activity.startGallery(true);
		shadowOf(activity).receiveResult(started(100, Intent.ACTION_PICK).intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertSent(scaled);
		Bitmap bitmap = BitmapFactory.decodeFile(scaled);
		// The shorter side, 300, becomes max(80, 60) = 80, so 400 becomes 400 * 80 / 300 = 106.67,
		// cut to 106.
		assertEquals(106, bitmap.getWidth());
		assertEquals(80, bitmap.getHeight());

		// enlarging decodes the whole photo: its white right half stays white
		activity.startGallery(true);
		shadowOf(activity).receiveResult(started(100, Intent.ACTION_PICK).intent, Activity.RESULT_OK, new Intent().setData(photo(40, 30)));
		// A 40x30 photo grows to 106x80, and x = 100 lies in its white half; OR-ing 0x0f0f0f lets
		// JPEG noise in each channel's low bits still compare equal to WHITE.
		assertEquals(Color.WHITE, BitmapFactory.decodeFile(scaled).getPixel(100, 40) | 0x0f0f0f);
	}

	@Test
	public void galleryErrors() throws Exception
	{
		activity.startGallery(false);
		assertNull(shadowOf(activity).getNextStartedActivity());

		installApp(activity, Intent.ACTION_PICK);
		// The parent folder does not exist, so writing the scaled file fails and scaleerror is
		// sent.
		activity.InitScaleParams(new File(activity.getCacheDir(), "missing/scaled.jpg").getPath(), 80, 60, 90);
		Uri picked = photo(40, 30);
		activity.startGallery(true);
		shadowOf(activity).receiveResult(started(100, Intent.ACTION_PICK).intent, Activity.RESULT_OK, new Intent().setData(picked));
		activity.startGallery(true);
		shadowOf(activity).receiveResult(started(100, Intent.ACTION_PICK).intent, Activity.RESULT_CANCELED, null);
		// a provider that has no such row, or none at all
		activity.startGallery(false);
		shadowOf(activity).receiveResult(started(100, Intent.ACTION_PICK).intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999)));
		activity.startGallery(false);
		shadowOf(activity).receiveResult(started(100, Intent.ACTION_PICK).intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/1")));
		// One message per call, in call order: no app, failed write, cancelled result, then the
		// two unreadable URIs.
		assertSent("unavailable", "scaleerror", "cancelled", "cancelled", "cancelled");
	}

	@Test
	public void cameraPhotoReachesUnity() throws Exception
	{
		installApp(activity, MediaStore.ACTION_IMAGE_CAPTURE);
		activity.startCamera(false);
		IntentForResult chooser = started(200, MediaStore.ACTION_IMAGE_CAPTURE);
		// The wrapped capture intent carries the URI that the camera app is meant to write to.
		Uri output = inner(chooser).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(CameraUriStore.getInstance().getCameraUri(activity), output.toString());
		writeJpeg(output, 40, 30);
		// The camera answers with null data, so the plug-in can only find the photo through the
		// URI it stored.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertSent(path(output));
	}

	@Test
	public void cameraUriOutlivesARecreatedPlugin() throws Exception
	{
		installApp(activity, MediaStore.ACTION_IMAGE_CAPTURE);
		activity.InitScaleParams(scaled, 80, 60, 90);
		activity.startCamera(true);
		IntentForResult chooser = started(200, MediaStore.ACTION_IMAGE_CAPTURE);
		writeJpeg((Uri) inner(chooser).getParcelableExtra(MediaStore.EXTRA_OUTPUT), 400, 300);
		// The result arrives after the connector singleton is dropped, so the expected scaled file
		// proves the capture URI was kept outside that instance.
		newConnector();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertSent(scaled);
		// The same trace as in the gallery test: 400x300 gives 106x80.
		assertEquals(106, BitmapFactory.decodeFile(scaled).getWidth());
	}

	@Test
	public void cameraErrors() throws Exception
	{
		activity.startCamera(false);
		assertNull(shadowOf(activity).getNextStartedActivity());
		newConnector();
		// A camera result for which no capture was started yields cancelled.
		activity.onActivityResult(200, Activity.RESULT_OK, null);
		// the capture's entry is gone when the result comes
		installApp(activity, MediaStore.ACTION_IMAGE_CAPTURE);
		activity.startCamera(false);
		IntentForResult chooser = started(200, MediaStore.ACTION_IMAGE_CAPTURE);
		// Removing the MediaStore row leaves the stored URI pointing at nothing.
		activity.getContentResolver().delete((Uri) inner(chooser).getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null);
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertSent("unavailable", "cancelled", "cancelled");
	}

	/**
	 * Sets PhotoConnector's private static instance field to null by reflection, so any state held
	 * only by that object is lost before the next call.
	 */
	private static void newConnector() throws Exception
	{
		Field instance = PhotoConnector.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * The plug-in wraps its intent in a chooser, so the action is checked on the inner
	 * EXTRA_INTENT; the request code tells gallery (100) from camera (200).
	 */
	private IntentForResult started(int requestCode, String action)
	{
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, chooser.requestCode);
		assertEquals(action, inner(chooser).getAction());
		return chooser;
	}

	private static Intent inner(IntentForResult chooser)
	{
		return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private Uri photo(int width, int height) throws Exception
	{
		// An empty row is enough; its file comes from writeJpeg.
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		writeJpeg(uri, width, height);
		return uri;
	}

	private void writeJpeg(Uri uri, int width, int height) throws Exception
	{
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			// i % width is the column, so for width 40 columns 0 to 19 are black and 20 to 39
			// white.
			pixels[i] = i % width < width / 2 ? Color.BLACK : Color.WHITE;
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		UnityHostExample.write(activity, uri, jpeg.toByteArray());
	}

	/**
	 * Assumes the row exists; a null cursor or an empty one makes this fail rather than return
	 * null.
	 */
	private String path(Uri uri)
	{
		try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
			cursor.moveToFirst();
			return cursor.getString(0);
		}
	}

	private static boolean logged(String message)
	{
		return ShadowLog.getLogsForTag(Config.TAG).stream().anyMatch(item -> item.msg.equals(message));
	}

	private static void assertSent(String... messages)
	{
		List<String> sent = new ArrayList<>();
		// The stub writes "GO_NAME.GO_METHOD: message"; stripping that prefix leaves just the
		// messages, in the order they were sent.
		ShadowLog.getLogsForTag("Unity").forEach(item -> sent.add(item.msg.replace(Config.GO_NAME + "." + Config.GO_METHOD + ": ", "")));
		assertEquals(Arrays.asList(messages), sent);
	}
}
