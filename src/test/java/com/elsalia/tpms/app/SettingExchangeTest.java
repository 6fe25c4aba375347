/*
 * Robolectric tests of the wheel-position exchange screen for each car layout. saveAfterDrag opens
 * the screen for a stored car, presses the first wheel and sends drag events to the last wheel. It
 * then saves and returns the stored tyres as text. dragAndSave and dropOnly supply two event
 * sequences and the expected outcome of each. The 38-wheel layout is exchanged by tapping two
 * wheels and confirming rather than by dragging.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;

import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

/** Position exchange of each layout: the first and last tyres swapped, then saved. */
@RunWith(RobolectricTestRunner.class)
public class SettingExchangeTest {

	/**
	 * Index 0 is a placeholder, so SLOTS[n] is the view id of wheel n; the layouts here use slots
	 * 1 to 6.
	 */
	private static final int[] SLOTS = {0, R.id.icl1, R.id.icl2, R.id.icl3, R.id.icl4, R.id.icl5, R.id.icl6};

	private static MainActivity openExchange(double carType, int last, Class<?> screen) throws Exception {
		// The expected strings show the stored car's tyres: A0001 on wheel 1 and B0002 on wheel
		// last.
		MainActivity activity = SettingSteps.openSettingsOfStoredCar(carType, last);
		assertEquals(screen, SettingSteps.tap(activity, R.id.btnAdjustWheelSetting).getClass());
		return activity;
	}

	/**
	 * Pressing the first wheel, then the drag events on the last wheel, then saving: the saved
	 * tyres.
	 */
	private static String saveAfterDrag(double carType, int last, Class<?> screen, int... events) throws Exception {
		MainActivity activity = openExchange(carType, last, screen);
		View view = SettingSteps.content(activity).getView();
		View from = view.findViewById(SLOTS[1]);
		from.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// A down followed by a cancel presses the first wheel without a click or a move, and the
		// drag events then go only to the last wheel.
		from.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		for (int action : events) {
			// Each event carries only its action, with no clip data or coordinates, and is
			// dispatched to the last wheel in the given order.
			view.findViewById(SLOTS[last]).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).build());
		}
		SettingSteps.save(activity);
		// tires gives "position:serial" pairs separated by spaces, as in "1:A0001 4:B0002".
		return SettingSteps.tires(SettingSteps.storedCar(activity));
	}

	/** Dragging over the last wheel and dropping there swaps the two tyres. */
	private static void dragAndSave(double carType, int last, Class<?> screen) throws Exception {
		// For the four-wheel layout a completed drag gives "1:B0002 4:A0001", the two serials
		// having changed places.
		assertEquals("1:B0002 " + last + ":A0001", saveAfterDrag(carType, last, screen,
				DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP));
	}

	/** A drop on the last wheel that no drag over a wheel went before: nothing is swapped. */
	private static void dropOnly(double carType, int last, Class<?> screen) throws Exception {
		// Without ACTION_DRAG_LOCATION the drop alone leaves the order as stored, for example
		// "1:A0001 3:B0002".
		assertEquals("1:A0001 " + last + ":B0002", saveAfterDrag(carType, last, screen,
				DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP));
	}

	@Test
	public void aDropWithoutADragOverAWheelSwapsNothing() throws Exception {
		dropOnly(2, 2, TwoWheelSettingFragment.class);
		// 3.1 and 3.2 both have three wheels but open different screens, as 6.1 and 6.2 do with
		// six.
		dropOnly(3.1, 3, ThreeWheelSettingFragment.class);
		dropOnly(3.2, 3, SensorSetting32Fragment.class);
		dropOnly(6.1, 6, SensorSetting61Fragment.class);
		dropOnly(6.2, 6, AdjustWheelFragment.class);
	}

	@Test
	public void twoWheels() throws Exception {
		dragAndSave(2, 2, TwoWheelSettingFragment.class);
	}

	@Test
	public void threeOne() throws Exception {
		dragAndSave(3.1, 3, ThreeWheelSettingFragment.class);
	}

	@Test
	public void threeTwo() throws Exception {
		dragAndSave(3.2, 3, SensorSetting32Fragment.class);
	}

	@Test
	public void four() throws Exception {
		dragAndSave(4, 4, SensorSetting4Fragment.class);
	}

	@Test
	public void sixOne() throws Exception {
		dragAndSave(6.1, 6, SensorSetting61Fragment.class);
	}

	@Test
	public void sixTwo() throws Exception {
		dragAndSave(6.2, 6, AdjustWheelFragment.class);
	}

	@Test
	public void thirtyEightByTappingAndConfirming() throws Exception {
		MainActivity activity = openExchange(38, 38, ThirtyEightWheelSettingFragment.class);
		assertEquals(activity.getString(R.string.adjust_wheel_title), ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
		View view = SettingSteps.content(activity).getView();
		// Tapping wheel 01 and then wheel 38 selects the pair to exchange.
		view.findViewById(R.id.tvWheel01).performClick();
		view.findViewById(R.id.tvWheel38).performClick();
		// Runs pending work so the confirmation dialog is showing before confirm answers it.
		HostSetup.idle();
		SettingSteps.confirm();
		SettingSteps.save(activity);
		assertEquals("1:B0002 38:A0001", SettingSteps.tires(SettingSteps.storedCar(activity)));
	}
}
