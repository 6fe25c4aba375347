package com.elsalia.tpms.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.elsalia.tpms.utility.PreferenceStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/** The host's part under Robolectric: the device's Bluetooth LE and a fresh preference store. */
final class HostSetup {

	private HostSetup() {
	}

	static void enableBluetoothLe() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** PreferenceStore binds to the first context it sees; each test's application is new. */
	static void resetPreferenceStore() throws Exception {
		Field instance = PreferenceStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Web service tasks run their background part at once; idling the main looper delivers them. */
	static void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
