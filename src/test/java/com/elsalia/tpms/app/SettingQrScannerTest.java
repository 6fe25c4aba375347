/*
 * Builds QRCodeScannerActivity under Robolectric with the camera feature on and the flash feature
 * set per call. It checks that the torch button and scanner view are visible only when a flash
 * exists, and that each tap swaps the button's icon between flash on and flash off.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The QR scanner the sensor setting starts. */
@RunWith(RobolectricTestRunner.class)
public class SettingQrScannerTest {

	/**
	 * Both features are set on the application's package manager before setup() runs the
	 * activity's lifecycle, so anything the activity reads of them while it is created sees these
	 * values.
	 */
	private static QRCodeScannerActivity open(boolean flash) {
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		return Robolectric.buildActivity(QRCodeScannerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), QRCodeScannerActivity.class)).setup().get();
	}

	private static int icon(ImageButton button) {
		// Robolectric's drawable shadow keeps the resource id the drawable came from, so the icon
		// can be compared with R.drawable ids.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theScannerOpensWithItsTorchButtonWhereTheDeviceHasAFlash() {
		QRCodeScannerActivity scanner = open(true);
		ImageButton torch = (ImageButton) scanner.findViewById(R.id.switch_flashlight);
		assertEquals(View.VISIBLE, torch.getVisibility());
		assertEquals(View.VISIBLE, scanner.findViewById(R.id.zxing_barcode_scanner).getVisibility());
		torch.performClick();
		assertEquals(R.drawable.ic_flash_on, icon(torch));
		torch.performClick();
		assertEquals(R.drawable.ic_flash_off, icon(torch));

		// A second scanner built without a flash hides the button as GONE, not merely INVISIBLE.
		assertEquals(View.GONE, open(false).findViewById(R.id.switch_flashlight).getVisibility());
	}
}
