/*
 * Robolectric tests of the car screen that opens from the settings, covering the three name fields
 * and a photo taken by camera or picked from the album. Each test opens the settings for a layout
 * and enters the car screen through open. photoFrom then drives the picture dialog and returns the
 * recorded picker request. The test answers that request with receiveResult and checks the
 * Glide-loaded image and the stored car. Glide is torn down after every test, so each test starts
 * with a fresh Glide singleton.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Car setting: name, brand, model and the car's photo. */
@RunWith(RobolectricTestRunner.class)
public class SettingCarTest {

	@After
	public void tearDown() {
		Glide.tearDown();
	}

	private static View open(MainActivity activity) {
		// The camera feature and permission are set on the shadows before the screen opens, so any
		// check the screen makes at open or click time already sees them.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		View view = SettingSteps.tap(activity, R.id.btnCarSetting).getView();
		// The tap must have replaced the content with the car screen; the fragment's view is then
		// returned for the field lookups.
		assertEquals(CarSettingFragment.class, SettingSteps.content(activity).getClass());
		return view;
	}

	/** The picture row's dialog, then its button; the started picker. */
	private static ShadowActivity.IntentForResult photoFrom(MainActivity activity, View view, int button) {
		view.findViewById(R.id.ivCarImage).performClick();
		// Runs pending work so the dialog the click shows exists before getLatestDialog reads it.
		HostSetup.idle();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// The request the dialog button started is returned, and the caller hands its intent back
		// to receiveResult so the answer reaches the same requester.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void namesAndACameraPhotoAreSavedAndShownInTheMenu() throws Exception {
		MainActivity activity = SettingSteps.openSettings(R.id.btnWheel4);
		View view = open(activity);
		((EditText) view.findViewById(R.id.etName)).setText("Family car");
		((EditText) view.findViewById(R.id.etBrand)).setText("Elsalia");
		((EditText) view.findViewById(R.id.etModel)).setText("T1");
		ShadowActivity.IntentForResult shot = photoFrom(activity, view, R.id.btnCamera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		assertTrue(SettingSteps.shownByGlide((ImageView) view.findViewById(R.id.ivCarImage)));

		SettingSteps.save(activity);
		assertEquals(SettingFragment.class, SettingSteps.content(activity).getClass());
		// Saving returns to the settings screen, where the first menu row must show the photo
		// through Glide as well.
		View row = HostSetup.menuRow(activity, 0);
		assertTrue(SettingSteps.shownByGlide((ImageView) row.findViewById(R.id.ivCarImage)));
		CarElementDO car = SettingSteps.storedCar(activity);
		// DeviceId holds the name, Brand the brand and Marque the model; joining them with spaces
		// checks all three in one assert.
		assertEquals("Family car Elsalia T1", car.DeviceId + " " + car.Brand + " " + car.Marque);
		// Picture is Base64 text, and a non-empty decode shows that image bytes were stored
		// without fixing their exact content.
		assertTrue(Base64.decode(car.Picture, Base64.DEFAULT).length > 0);
	}

	@Test
	public void anAlbumPhotoIsShownAndStoredAndACancelledPickChangesNothing() throws Exception {
		MainActivity activity = SettingSteps.openSettings(R.id.btnWheel2);
		View view = open(activity);
		ImageView picture = (ImageView) view.findViewById(R.id.ivCarImage);
		ShadowActivity.IntentForResult pick = photoFrom(activity, view, R.id.btnAlbum);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Drawable before = picture.getDrawable();
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		// assertSame, not assertEquals: a cancelled pick with no data must leave the very same
		// Drawable in place.
		assertSame(before, picture.getDrawable());

		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The app icon's raw stream is registered under the picked URI, so reading that URI
		// through the content resolver yields real image bytes.
		shadowOf(activity.getContentResolver()).registerInputStream(uri,
				activity.getResources().openRawResource(R.drawable.app_icon));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(SettingSteps.shownByGlide(picture));
		SettingSteps.save(activity);
		assertTrue(Base64.decode(SettingSteps.storedCar(activity).Picture, Base64.DEFAULT).length > 0);
	}
}
