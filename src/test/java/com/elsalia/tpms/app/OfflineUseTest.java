/*
 * Drives MainActivity in offline mode under Robolectric and checks what the user sees and what
 * PreferenceStore keeps: the start from HomeActivity, the Bluetooth LE dialog, one car per layout,
 * selecting, deleting and returning home. Each test begins from a cleared store, and most start
 * through HostSetup.startOffline. Every click is followed by idling the main looper, so dialogs,
 * fragments and store writes settle before the assertions.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The offline jobs of the app's frame: start, add, select and delete cars, return home. */
@RunWith(RobolectricTestRunner.class)
public class OfflineUseTest {

	/**
	 * LAYOUT_BUTTONS, LAYOUT_SCREENS and LAYOUT_TYPES are read by the same index: button i opens
	 * screen i and stores car type i. The three arrays must therefore keep the same order and
	 * length.
	 */
	private static final int[] LAYOUT_BUTTONS = {R.id.btnWheel2, R.id.btnWheel3_1, R.id.btnWheel3_2,
			R.id.btnWheel4, R.id.btnWheel6_1, R.id.btnWheel6_2, R.id.btnWheel38};
	private static final Class<?>[] LAYOUT_SCREENS = {TwoWheelFragment.class, ThreeWheelFragment.class,
			ThreeWheelAltFragment.class, WheelFourFragment.class, WheelSixOneFragment.class,
			WheelSixTwoFragment.class, CarModel38Fragment.class};
	/**
	 * These are compared with a delta of 0, so the stored CarType must equal each double exactly,
	 * for example 3.1 for the first three-wheel layout.
	 */
	private static final double[] LAYOUT_TYPES = {2, 3.1, 3.2, 4, 6.1, 6.2, 38};

	@Before
	public void setUp() throws Exception {
		// Without this, PreferenceStore would keep the previous test's application and its saved
		// cars.
		HostSetup.resetPreferenceStore();
	}

	private static Fragment content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	private static String title(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
	}

	private static List<CarElementDO> storedCars(MainActivity activity) {
		return PreferenceStore.getInstance(activity).getCarData().ResponseData.CarList;
	}

	private static void addCar(MainActivity activity, int button) {
		activity.findViewById(button).performClick();
		// Idling lets the click's fragment change and any dialogs finish before the caller looks
		// at them.
		HostSetup.idle();
	}

	@Test
	public void offlineStartOpensMainWithScanningAlarmAndAddCarScreen() throws Exception {
		HostSetup.enableBluetoothLe();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btnOffline).performClick();
		// Only the start request is checked here. Robolectric does not launch the next activity,
		// so startOffline builds MainActivity itself with the same extra.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("offline", next.getStringExtra("LoginMode"));
		assertEquals("offline", PreferenceStore.getInstance(home).getLoginMode());

		MainActivity activity = HostSetup.startOffline();
		// Offline MainActivity starts ServiceScan and schedules an alarm. Both are seen in the
		// shadows without running.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ServiceScan.class.getName(), service.getComponent().getClassName());
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertTrue(content(activity) instanceof AddCarFragment);
		// The first car's automatic name is the unit text followed by 1.
		assertEquals(activity.getString(R.string.menu_car_auto_number_unit) + "1",
				((AddCarFragment) content(activity)).carNum);
	}

	@Test
	public void withoutBluetoothLeTheDialogShows() throws Exception {
		PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setLoginMode("offline");
		// Bluetooth LE is never enabled in this test, so the app shows its dialog and does not
		// start ServiceScan.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("LoginMode", "offline")).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(HostSetup.texts(dialog.getWindow().getDecorView())
				.contains(activity.getString(R.string.ble_not_enable_title)));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void eachLayoutButtonAddsACarToTheMenuAndOpensItsScreen() throws Exception {
		MainActivity activity = HostSetup.startOffline();
		for (int i = 0; i < LAYOUT_BUTTONS.length; i++) {
			if (i > 0) {
				// From the second car on, btnAdd brings back AddCarFragment before the next layout
				// button is pressed.
				activity.findViewById(R.id.btnAdd).performClick();
				HostSetup.idle();
			}
			assertTrue(content(activity) instanceof AddCarFragment);
			addCar(activity, LAYOUT_BUTTONS[i]);
			assertEquals(LAYOUT_SCREENS[i], content(activity).getClass());
			RecyclerView menu = (RecyclerView) activity.findViewById(R.id.recycler_view_menu);
			assertEquals(i + 1, menu.getAdapter().getItemCount());
			// Row 0 always holds the newest car. After the third add, for example, it reads the
			// unit text plus 3.
			TextView name = (TextView) HostSetup.menuRow(activity, 0).findViewById(R.id.tvCarName);
			assertEquals(activity.getString(R.string.menu_car_auto_number_unit) + (i + 1), name.getText().toString());
		}
		// The store keeps cars in the order they were added, the reverse of the menu, so
		// cars.get(i) matches LAYOUT_TYPES[i].
		List<CarElementDO> cars = storedCars(activity);
		assertEquals(7, cars.size());
		for (int i = 0; i < LAYOUT_TYPES.length; i++) {
			assertEquals(LAYOUT_TYPES[i], cars.get(i).CarType, 0);
		}
		// the add-car illustration and the layout illustration, each shown once
		int illustrations = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.findViewById(R.id.ivIllustration) != null) {
				illustrations++;
			}
		}
		// Seven adds show only two dialogs that hold ivIllustration.
		assertEquals(2, illustrations);
	}

	@Test
	public void selectingACarInTheMenuOpensItsScreenWithItsName() throws Exception {
		MainActivity activity = HostSetup.startOffline();
		addCar(activity, R.id.btnWheel4);
		activity.findViewById(R.id.btnAdd).performClick();
		HostSetup.idle();
		addCar(activity, R.id.btnWheel2);
		assertTrue(content(activity) instanceof TwoWheelFragment);

		// Row 1 is the older four-wheel car, because the newer two-wheel car sits at row 0. Its
		// title is the unit text plus 1.
		HostSetup.menuRow(activity, 1).performClick();
		HostSetup.idle();
		assertTrue(content(activity) instanceof WheelFourFragment);
		assertEquals(activity.getString(R.string.menu_car_auto_number_unit) + "1", title(activity));
	}

	@Test
	public void deletingACarAsksThenRemovesItFromTheMenuAndTheStore() throws Exception {
		MainActivity activity = HostSetup.startOffline();
		addCar(activity, R.id.btnWheel4);
		assertEquals(1, storedCars(activity).size());

		HostSetup.menuRow(activity, 0).findViewById(R.id.btnDelete).performClick();
		HostSetup.idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(HostSetup.texts(confirm.getWindow().getDecorView())
				.contains(activity.getString(R.string.delete_message)));
		((android.support.v7.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
		HostSetup.idle();

		assertEquals(0, storedCars(activity).size());
		RecyclerView menu = (RecyclerView) activity.findViewById(R.id.recycler_view_menu);
		assertEquals(0, menu.getAdapter().getItemCount());
		// With no car left, the frame falls back to AddCarFragment.
		assertTrue(content(activity) instanceof AddCarFragment);
	}

	@Test
	public void offlineReturnHomeClearsTheCredentialsAndOpensHome() throws Exception {
		MainActivity activity = HostSetup.startOffline();
		PreferenceStore store = PreferenceStore.getInstance(activity);
		store.setMemberEmail("driver@example.com");
		store.setMemberId("7");
		// In offline mode, btnLogout clears the stored e-mail and member id, starts HomeActivity
		// and finishes MainActivity.
		activity.findViewById(R.id.btnLogout).performClick();

		assertNull(store.getMemberEmail());
		assertNull(store.getMemberId());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// The button must carry a label in this mode.
		assertFalse(((TextView) activity.findViewById(R.id.btnLogout)).getText().toString().isEmpty());
	}
}
