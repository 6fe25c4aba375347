package com.elsalia.tpms.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsalia.tpms.utility.PreferenceStore;

import org.robolectric.Robolectric;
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

	/** MainActivity as HomeActivity's offline button opens it. */
	static MainActivity startOffline() throws Exception {
		resetPreferenceStore();
		enableBluetoothLe();
		runTasksInline();
		PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setLoginMode("offline");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("LoginMode", "offline");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** The row of the sliding menu's car list at the given position, laid out. */
	static View menuRow(MainActivity activity, int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view_menu);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Every text shown in a view tree, one per line. */
	static String texts(View view) {
		StringBuilder all = new StringBuilder();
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
