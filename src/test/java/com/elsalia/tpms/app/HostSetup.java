/*
 * Prepares the Robolectric host for the app's tests and drives it: device features, singletons
 * cleared for each new application, inline background tasks, and the beacon library's service
 * bound to an inert binder. startOffline chains these in the order MainActivity needs and keeps
 * its controller, while startScanService and range feed beacon readings to the scanning service.
 * idle flushes the main looper after each step, and menuRow and texts read the resulting views.
 */
package com.elsalia.tpms.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsalia.tpms.utility.PreferenceStore;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Collections;

/** The host's part under Robolectric: the device's Bluetooth LE, a fresh preference store, the beacon library's service. */
final class HostSetup {

	/** The controller of the MainActivity startOffline started last (to pause and resume it). */
	static ActivityController<MainActivity> mainController;

	private HostSetup() {
	}

	static void enableBluetoothLe() {
		// The feature flag answers the package manager's hasSystemFeature query, and the shadow
		// adapter reports Bluetooth as switched on. Both are set before any activity or service
		// checks them.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** PreferenceStore binds to the first context it sees; each test's application is new. */
	static void resetPreferenceStore() throws Exception {
		// Reflection on the private static field named instance, so a rename of that field makes
		// this throw NoSuchFieldException.
		Field instance = PreferenceStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Web service tasks run their background part at once; idling the main looper delivers them. */
	static void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		// Runs every message already due on the paused main looper without moving the clock.
		// Delayed messages stay queued until a test calls idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** MainActivity as HomeActivity's offline button opens it. */
	static MainActivity startOffline() throws Exception {
		// The store is cleared before the getInstance below, so the login mode lands in this
		// test's application. Bluetooth LE and inline tasks are set before setup() runs onCreate,
		// onStart and onResume.
		resetPreferenceStore();
		enableBluetoothLe();
		runTasksInline();
		PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setLoginMode("offline");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("LoginMode", "offline");
		mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return mainController.get();
	}

	/**
	 * ServiceScan as BleScanner starts it. BeaconManager is one per process and each test's
	 * application is new, so it is made anew; the library's BeaconService does not run here, a
	 * stand-in binder answers its bind and the library then calls onBeaconServiceConnect.
	 */
	static void startScanService() throws Exception {
		enableBluetoothLe();
		// Clearing sInstance makes getInstanceForApplication build a new manager on this test's
		// application.
		Field beaconManager = BeaconManager.class.getDeclaredField("sInstance");
		beaconManager.setAccessible(true);
		beaconManager.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		// Binding to BeaconService now returns this Messenger's binder. Its Handler has no
		// handleMessage, so messages sent through it are dropped.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
				new Messenger(new Handler(Looper.getMainLooper())).getBinder());
		Robolectric.buildService(ServiceScan.class).create();
		idle();
	}

	/** The library reports one iBeacon of the sensor region whose uuid is given to the ranging notifiers. */
	static void range(String uuid, int major, int minor) {
		BeaconManager manager = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
		Beacon beacon = new Beacon.Builder().setId1(uuid).setId2(String.valueOf(major))
				.setId3(String.valueOf(minor)).build();
		// Only regions already being ranged whose first identifier prints as the given uuid
		// receive the beacon. If none matches, nothing is delivered and the looper is only idled.
		for (Region region : manager.getRangedRegions()) {
			if (region.getId1().toString().equals(uuid)) {
				for (RangeNotifier notifier : manager.getRangingNotifiers()) {
					notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
				}
			}
		}
		idle();
	}

	/** The row of the sliding menu's car list at the given position, laid out. */
	static View menuRow(MainActivity activity, int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view_menu);
		// An exact 480 by 1600 pixel measure and layout makes the RecyclerView bind its visible
		// rows. A row outside that area has no view holder, and the lookup below then returns
		// null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Every text shown in a view tree, one per line. */
	static String texts(View view) {
		StringBuilder all = new StringBuilder();
		// Buttons are TextViews, so their labels are collected too. Children are visited in index
		// order, depth first.
		if (view instanceof TextView) {
			all.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}
}
