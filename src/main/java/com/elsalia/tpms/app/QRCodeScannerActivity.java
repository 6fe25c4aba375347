/*
 * Scans a barcode with an embedded DecoratedBarcodeView, which a CaptureManager drives. The scan
 * options come from the launching intent, and the lifecycle callbacks and saved state are passed
 * on to the manager. The flash button toggles the torch, and the TorchListener callbacks switch
 * its icon.
 */
package com.elsalia.tpms.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class QRCodeScannerActivity extends Activity implements DecoratedBarcodeView.TorchListener {
	private com.journeyapps.barcodescanner.CaptureManager captureManager;
	private DecoratedBarcodeView barcodeView;
	private ImageButton flashButton;
	/**
	 * Tracks the last torch state requested by switchFlashlight.
	 */
	private boolean torchOn = false;

	private boolean hasFlashlight() {
		return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	@Override
	public void onTorchOn() {
		flashButton.setImageResource(R.drawable.ic_flash_on);
	}

	@Override
	public void onTorchOff() {
		flashButton.setImageResource(R.drawable.ic_flash_off);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_scanner);

		barcodeView = (DecoratedBarcodeView)findViewById(R.id.zxing_barcode_scanner);
		barcodeView.setTorchListener(this);

		flashButton = (ImageButton)findViewById(R.id.switch_flashlight);

		// Devices without a camera flash never see the button.
		if (!hasFlashlight()) {
			flashButton.setVisibility(View.GONE);
		}

		captureManager = new com.journeyapps.barcodescanner.CaptureManager(this, barcodeView);
		// Reads the scan settings from the intent and any saved state, and must run before decode
		// starts scanning.
		captureManager.initializeFromIntent(getIntent(), savedInstanceState);
		captureManager.decode();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		captureManager.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The barcode view gets first claim on each key; keys it does not handle go to the default
		// handling.
		return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing the manager also pauses the camera preview until onResume.
		captureManager.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		captureManager.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		captureManager.onSaveInstanceState(outState);
	}

	/**
	 * Toggles the flashlight on or off.
	 * @param view current view
	 */
	public void switchFlashlight(View view) {
		// Only sends the request; the icon changes in onTorchOn and onTorchOff when the view
		// reports the new state.
		if (torchOn) {
			barcodeView.setTorchOff();
			torchOn = false;
		} else {
			barcodeView.setTorchOn();
			torchOn = true;
		}
	}

}
