/*
 * Shared user steps for the settings tests, acting on a MainActivity brought up by HostSetup.
 * Every action is followed by HostSetup.idle(), so the screen or dialog it causes is in place
 * before the next step reads it. Dialogs are reached through Robolectric's latest-dialog record,
 * so pick and confirm always act on the most recently shown one. Results are read back from
 * PreferenceStore, either as the monitor car or as the stored car list.
 */
package com.elsalia.tpms.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bumptech.glide.request.Request;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;
import com.elsalia.tpms.utility.WebServiceParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The user's steps into the settings screens of a car added offline. */
final class SettingSteps {

	private SettingSteps() {
	}

	/** A car of the layout button's kind added offline, then its monitor screen's settings button. */
	static MainActivity openSettings(int layoutButton) throws Exception {
		MainActivity activity = HostSetup.startOffline();
		activity.findViewById(layoutButton).performClick();
		HostSetup.idle();
		activity.findViewById(R.id.btnSetting).performClick();
		HostSetup.idle();
		return activity;
	}

	/**
	 * A car of the type stored offline in an earlier session, with tyre A0001 at location 1 and
	 * B0002 at the last location; its monitor screen's settings button.
	 */
	static MainActivity openSettingsOfStoredCar(double carType, int last) throws Exception {
		// The store is reset and filled before the activity starts, so the app finds the car
		// already saved when it comes up.
		HostSetup.resetPreferenceStore();
		PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
		store.setLoginMode("offline");
		// carType is concatenated as a double, so 4 becomes "CarType":4.0 in the JSON.
		store.saveCarData(new WebServiceParser().parseCarData("{'ResponseData':{'CarList':[{'CarId':'c1',"
				+ "'DeviceId':'Car 1','CarType':" + carType + ",'TireList':[{'Location':1,'SerialNumber':'A0001'},"
				+ "{'Location':" + last + ",'SerialNumber':'B0002'}]}]}}"));
		MainActivity activity = HostSetup.startOffline();
		activity.findViewById(R.id.btnSetting).performClick();
		HostSetup.idle();
		return activity;
	}

	static Fragment content(MainActivity activity) {
		// The screen shown is whatever fragment currently fills flContent.
		return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	/** A button of the screen shown, then the screen it opens. */
	static Fragment tap(MainActivity activity, int button) {
		content(activity).getView().findViewById(button).performClick();
		HostSetup.idle();
		return content(activity);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The item of the latest list dialog. */
	static void pick(int item) {
		// The position doubles as the item id and no view is passed, so the index is the item's
		// place in the list.
		dialog().getListView().performItemClick(null, item, item);
		HostSetup.idle();
	}

	static void confirm() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HostSetup.idle();
	}

	/** The back key: the settings screens save on it. */
	static void save(MainActivity activity) {
		// A down and an up event together make one full back press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		HostSetup.idle();
	}

	/** Glide decodes on its own threads and hands the picture over on the main looper. */
	static boolean shownByGlide(ImageView view) throws InterruptedException {
		// Glide keeps its Request as the view's tag. The loop ends once that request has completed
		// or failed, or after 1000 rounds of sleeping 2 ms and advancing the main looper 2 ms, so
		// about two seconds at most.
		for (int i = 0; i < 1000 && !(view.getTag() instanceof Request && (((Request) view.getTag()).isComplete()
				|| ((Request) view.getTag()).isFailed())); i++) {
			Thread.sleep(2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
		}
		// A failed request ends the wait but gives false; success also needs a drawable on the
		// view.
		return view.getTag() instanceof Request && ((Request) view.getTag()).isComplete() && view.getDrawable() != null;
	}

	/** The app leaves the screen: the car list is stored. */
	static CarElementDO storedCar(MainActivity activity) {
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
		// Only the first car of the stored list is returned, so callers must store a single car.
		return PreferenceStore.getInstance(activity).getCarData().ResponseData.CarList.get(0);
	}

	static CarElementDO monitorCar(MainActivity activity) {
		return PreferenceStore.getInstance(activity).getMonitorCarData();
	}

	/** "location:serial" of each tyre, in list order. */
	static String tires(CarElementDO car) {
		StringBuilder all = new StringBuilder();
		for (TireElementDO tire : car.TireList) {
			all.append(tire.Location).append(':').append(tire.SerialNumber).append(' ');
		}
		// trim drops the trailing space, and an empty tyre list gives an empty string.
		return all.toString().trim();
	}
}
