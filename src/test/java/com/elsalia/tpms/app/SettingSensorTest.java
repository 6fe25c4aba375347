/*
 * Drives each car layout's sensor setting screen from the settings menu and learns two tyre IDs by
 * one of three methods. Auto-detect fakes a sensor broadcast that fills the dialog, entry types
 * the ID into the dialog, and QR scan hands the scanner activity's result back by hand. A back-key
 * save must then leave the monitor car with exactly the first and last locations. Further tests
 * check that entry and scan refuse wrong-length and duplicate IDs, that auto-detect ignores an
 * assigned sensor, and that QR scanning needs the camera feature and the camera permission.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Sensor setting of each layout, by the three learn methods of SettingFragment's dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingSensorTest {

	/**
	 * Positions of the methods in the list dialog opened by the sensor setting button, as pick()
	 * clicks them by index.
	 */
	private static final int AUTO = 0, ENTER = 1, QR = 2;

	/** Opens the layout's sensor setting by the method, learns the first and last tyre, saves. */
	private static void learnAndSave(int layoutButton, Class<?> screen, int method, int last) throws Exception {
		MainActivity activity = openSensorSetting(layoutButton, method);
		// The layout button must have led to its own fragment class before any slot is touched.
		assertEquals(screen, SettingSteps.content(activity).getClass());
		learn(activity, slot(activity, 1), method, "A0001");
		learn(activity, slot(activity, last), method, "B0002");
		SettingSteps.save(activity);
		// With last = 4 this reads "1:A0001 4:B0002", so the saved list must hold only the two
		// learned tyres, in location order.
		assertEquals("1:A0001 " + last + ":B0002", SettingSteps.tires(SettingSteps.monitorCar(activity)));
		assertEquals(activity.getString(R.string.save_data_notice), ShadowToast.getTextOfLatestToast());
	}

	private static MainActivity openSensorSetting(int layoutButton, int method) throws Exception {
		MainActivity activity = SettingSteps.openSettings(layoutButton);
		// The camera is always declared present here, so the QR method is never refused for lack
		// of one.
		chooseMethod(activity, method, true);
		return activity;
	}

	private static void chooseMethod(MainActivity activity, int method, boolean camera) {
		// The feature is set before the method is picked, because picking QR is what checks for a
		// camera, as qrScanNeedsACameraAndItsPermission shows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		SettingSteps.tap(activity, R.id.btnSensorSetting);
		SettingSteps.pick(method);
	}

	/** The slot of a tyre; on the 38 layout, tapping the tyre's label selects the slot of its group. */
	private static View slot(MainActivity activity, int tire) {
		View screen = SettingSteps.content(activity).getView();
		// Only the 38 layout has a tvWheel38 label. Every other layout maps tyre n straight to
		// view icl<n>, and index 0 pads the array so the index equals the location.
		if (screen.findViewById(R.id.tvWheel38) == null) {
			return screen.findViewById(new int[]{0, R.id.icl1, R.id.icl2, R.id.icl3, R.id.icl4, R.id.icl5, R.id.icl6}[tire]);
		}
		// Tyre 1 selects its group through tvWheel01 and is found in icl1. Any other tyre is
		// treated as 38, through tvWheel38 and icl2.
		TextView label = (TextView) screen.findViewById(tire == 1 ? R.id.tvWheel01 : R.id.tvWheel38);
		label.performClick();
		return screen.findViewById(tire == 1 ? R.id.icl1 : R.id.icl2);
	}

	private static String id(View slot) {
		return ((TextView) slot.findViewById(R.id.tvWheelId)).getText().toString();
	}

	private static void reading(MainActivity activity, String serial) {
		// Temperature and pressure are fixed; only the serial matters to these tests.
		activity.sendBroadcast(new Intent("com.elsalia.broadcast")
				.putExtra("com.elsalia.broadcast.data.marjor", serial)
				.putExtra("com.elsalia.broadcast.data.temperature", "30")
				.putExtra("com.elsalia.broadcast.data.preasure", "250"));
		// The broadcast has to be processed before the dialog is read, hence the idle right after
		// sending it.
		HostSetup.idle();
	}

	private static void learn(MainActivity activity, View slot, int method, String id) {
		// For auto and entry the tap opens the slot's learn dialog; for QR it starts the scanner
		// for a result.
		slot.performClick();
		HostSetup.idle();
		if (method == AUTO) {
			reading(activity, id);
			// Auto-detect shows the heard serial in tvWheelId before the user confirms it.
			assertEquals(id, ((TextView) SettingSteps.dialog().findViewById(R.id.tvWheelId)).getText().toString());
			SettingSteps.confirm();
		} else if (method == ENTER) {
			((EditText) SettingSteps.dialog().findViewById(R.id.etTireId)).setText(id);
			SettingSteps.confirm();
		} else {
			// Robolectric does not run the scanner. The started intent is checked to target
			// QRCodeScannerActivity, then a RESULT_OK intent carrying the code under SCAN_RESULT
			// is delivered as if the scan had succeeded.
			ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(QRCodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
			shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", id));
			HostSetup.idle();
		}
	}

	@Test
	public void twoWheelsByAutoDetect() throws Exception {
		learnAndSave(R.id.btnWheel2, SensorSettingFragment.class, AUTO, 2);
	}

	@Test
	public void threeOneByEntry() throws Exception {
		learnAndSave(R.id.btnWheel3_1, SensorSettingFragment31.class, ENTER, 3);
	}

	@Test
	public void threeTwoByQrScan() throws Exception {
		learnAndSave(R.id.btnWheel3_2, SensorSettingFragment32.class, QR, 3);
	}

	@Test
	public void fourByEntry() throws Exception {
		learnAndSave(R.id.btnWheel4, SensorSettingFragment4.class, ENTER, 4);
	}

	@Test
	public void sixOneByEntry() throws Exception {
		learnAndSave(R.id.btnWheel6_1, SensorSettingFragment61.class, ENTER, 6);
	}

	@Test
	public void sixTwoByEntry() throws Exception {
		learnAndSave(R.id.btnWheel6_2, SensorSettingFragment62.class, ENTER, 6);
	}

	@Test
	public void thirtyEightByQrScan() throws Exception {
		// On the 38 layout the last location is 38, reached through the group selection in slot().
		learnAndSave(R.id.btnWheel38, SensorSettingFragment38.class, QR, 38);
	}

	@Test
	public void entryRefusesAWrongLengthAndADuplicateAndUppercases() throws Exception {
		MainActivity activity = openSensorSetting(R.id.btnWheel4, ENTER);
		// AB12 has four characters and is refused with the format toast, leaving the slot empty.
		// The five-character ab12c is then stored as AB12C.
		learn(activity, slot(activity, 1), ENTER, "AB12");
		assertEquals(activity.getString(R.string.sensor_not_match_format), ShadowToast.getTextOfLatestToast());
		assertEquals("", id(slot(activity, 1)));
		learn(activity, slot(activity, 1), ENTER, "ab12c");
		assertEquals("AB12C", id(slot(activity, 1)));
		// Slot 1's ID entered again on slot 2 is refused with the duplicate toast, and slot 2
		// stays empty.
		learn(activity, slot(activity, 2), ENTER, "AB12C");
		assertEquals(activity.getString(R.string.duplicate_sensor_id), ShadowToast.getTextOfLatestToast());
		assertEquals("", id(slot(activity, 2)));
	}

	@Test
	public void scansRefuseAWrongLengthCodeAndDoNotOfferAnAssignedSensor() throws Exception {
		MainActivity activity = openSensorSetting(R.id.btnWheel2, QR);
		learn(activity, slot(activity, 1), QR, "AB12C");
		// XY has only two characters, so the scan result is refused like a wrong-length entry.
		learn(activity, slot(activity, 2), QR, "XY");
		assertEquals(activity.getString(R.string.sensor_not_match_format), ShadowToast.getTextOfLatestToast());
		assertEquals("", id(slot(activity, 2)));
		learn(activity, slot(activity, 2), QR, "AB12C");
		assertEquals(activity.getString(R.string.duplicate_sensor_id), ShadowToast.getTextOfLatestToast());
		assertEquals("", id(slot(activity, 2)));

		// saved, back to the settings, then auto-detect: a reading of the sensor in slot 1 is not taken
		SettingSteps.save(activity);
		// ivHome leads back to the settings menu, where the sensor setting is opened again with
		// auto-detect.
		activity.findViewById(R.id.ivHome).performClick();
		HostSetup.idle();
		SettingSteps.tap(activity, R.id.btnSensorSetting);
		SettingSteps.pick(AUTO);
		slot(activity, 2).performClick();
		HostSetup.idle();
		reading(activity, "AB12C");
		// The reading of AB12C, now saved on slot 1, must leave slot 2's auto-detect dialog empty.
		assertEquals("", ((TextView) SettingSteps.dialog().findViewById(R.id.tvWheelId)).getText().toString());
	}

	@Test
	public void qrScanNeedsACameraAndItsPermission() throws Exception {
		MainActivity activity = SettingSteps.openSettings(R.id.btnWheel2);
		// Without a camera feature, picking QR only shows camera_unavailable and stays on
		// SettingFragment.
		chooseMethod(activity, QR, false);
		assertEquals(activity.getString(R.string.camera_unavailable), ShadowToast.getTextOfLatestToast());
		assertEquals(SettingFragment.class, SettingSteps.content(activity).getClass());

		chooseMethod(activity, QR, true);
		assertEquals(SensorSettingFragment.class, SettingSteps.content(activity).getClass());
		// With a camera the sensor screen opens and asks for the camera permission. The denial is
		// fed back by hand, and the app must then return to SettingFragment.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		HostSetup.idle();
		assertEquals(SettingFragment.class, SettingSteps.content(activity).getClass());
	}
}
