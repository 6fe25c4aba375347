/*
 * Robolectric tests of the monitor-limits screen: pressure and temperature units, front and rear
 * pressure ranges on range bars, temperature seek bars, and Restore. Each test opens the settings
 * for a layout and enters the screen through open. choose picks units from list dialogs. slide
 * sets a range bar and calls its listener directly. Values are read back from the labels, from the
 * bars and from the monitored car after save, for the four-wheel and 6.1 layouts.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Monitor limits: units, pressure ranges with their clamps, temperatures, defaults. */
@RunWith(RobolectricTestRunner.class)
public class SettingMonitorLimitsTest {

	private static View open(MainActivity activity) {
		View view = SettingSteps.tap(activity, R.id.btnWheelSetting).getView();
		assertEquals(MonitorSettingFragment.class, SettingSteps.content(activity).getClass());
		return view;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static RangeSeekBar<Float> bar(View view, int holder) {
		// Each range bar is the first child of its holder layout, so it is reached through the
		// holder id.
		return (RangeSeekBar<Float>) ((ViewGroup) view.findViewById(holder)).getChildAt(0);
	}

	/** Both thumbs moved, then let go: the bar reports its values to its listener. */
	@SuppressWarnings("unchecked")
	private static void slide(View view, int holder, float min, float max) throws Exception {
		RangeSeekBar<Float> bar = bar(view, holder);
		bar.setSelectedMinValue(min);
		bar.setSelectedMaxValue(max);
		// The bar's private listener field is read by reflection and called with the bar's
		// selected values, so the fragment handles them as if a thumb had been released.
		Field listener = RangeSeekBar.class.getDeclaredField("listener");
		listener.setAccessible(true);
		((RangeSeekBar.OnRangeSeekBarChangeListener<Float>) listener.get(bar))
				.onRangeSeekBarValuesChanged(bar, bar.getSelectedMinValue(), bar.getSelectedMaxValue());
	}

	private static void choose(View view, int row, int item) {
		view.findViewById(row).performClick();
		// Runs pending work so the list dialog exists before pick selects the 0-based item.
		HostSetup.idle();
		SettingSteps.pick(item);
	}

	@Test
	public void unitsRangesAndTemperaturesAreSavedAndRestoreResetsThem() throws Exception {
		MainActivity activity = SettingSteps.openSettings(R.id.btnWheel4);
		View view = open(activity);
		// 26.1 psi is the default front minimum; after choosing kPa it reads 180.0 kPa.
		assertEquals("26.1 psi", text(view, R.id.tvFrontMin));
		choose(view, R.id.rlPreasureUnit, 0);
		choose(view, R.id.rlTempUnit, 1);
		assertEquals("kPa", text(view, R.id.tvPreasureSetting));
		assertEquals("180.0 kPa", text(view, R.id.tvFrontMin));
		assertEquals("\u02daF", text(view, R.id.tvTempSetting));
		// Choosing list item 1 for temperature shows °F, and the 80 °C default reads 176 °F (80 ×
		// 9 / 5 + 32).
		assertEquals("176 \u02daF", text(view, R.id.tvFrontTemp));

		slide(view, R.id.llFrontPreasureValue, 200f, 350f);
		// Inside the limits both thumbs are taken, and the front range becomes 200 to 350 kPa.
		assertEquals("350.0 kPa", text(view, R.id.tvFrontMax));
		// above the limits: the bar and the labels go back to 250 and 640, the car keeps its values
		slide(view, R.id.llRearPreasureValue, 300f, 700f);
		assertEquals(250f, bar(view, R.id.llRearPreasureValue).getSelectedMinValue(), 0);
		assertEquals("640.0 kPa", text(view, R.id.tvRearMax));
		((SeekBar) view.findViewById(R.id.sbFrontTemp)).setProgress(50);
		((SeekBar) view.findViewById(R.id.sbRearTemp)).setProgress(7);
		// Progress 50 shows 158 °F, which is saved as 70.0 °C ((158 − 32) × 5 / 9).
		assertEquals("158 \u02daF", text(view, R.id.tvFrontTemp));

		SettingSteps.save(activity);
		CarElementDO car = SettingSteps.monitorCar(activity);
		// Unit items 0 and 1 are saved as codes 1 and 2; the rear range stays at its 180 to 300
		// default because the slide above the limits was not taken.
		assertEquals("1 2 200.0-350.0 180.0-300.0 70.0 61.0", car.TirePressureUnit + " " + car.TemperatureUnit + " "
				+ car.FrontTireMinPressure + "-" + car.FrontTireMaxPressure + " " + car.RearTireMinPressure + "-"
				+ car.RearTireMaxPressure + " " + car.FrontTemperature + " " + car.RearTemperature);

		// Restore resets the ranges, the 80 °C temperatures and the °C unit, while the pressure
		// labels stay in kPa and the saved pressure code stays 1.
		view.findViewById(R.id.btnResotre).performClick();
		assertEquals("\u02daC", text(view, R.id.tvTempSetting));
		assertEquals("300.0 kPa", text(view, R.id.tvFrontMax));
		assertEquals("80 \u02daC", text(view, R.id.tvRearTemp));
		SettingSteps.save(activity);
		car = SettingSteps.monitorCar(activity);
		assertEquals("1 1 180.0-300.0 80.0", car.TirePressureUnit + " " + car.TemperatureUnit + " "
				+ car.FrontTireMinPressure + "-" + car.FrontTireMaxPressure + " " + car.FrontTemperature);
	}

	@Test
	public void sixWheelCarsHaveTheHeavyLimitsStepsAndDefaults() throws Exception {
		// The 6.1 layout has higher pressure limits and different defaults than the four-wheel
		// one.
		MainActivity activity = SettingSteps.openSettings(R.id.btnWheel6_1);
		View view = open(activity);
		slide(view, R.id.llFrontPreasureValue, 800f, 1400f);
		// A front minimum of 800 is beyond the limit, so the min thumb goes back to 760; the saved
		// front range keeps its 690 minimum but takes the 1400 maximum.
		assertEquals(760f, bar(view, R.id.llFrontPreasureValue).getSelectedMinValue(), 0);
		slide(view, R.id.llRearPreasureValue, 700f, 700f);
		// Equal thumbs at 700 move the max back to 790; the saved rear range keeps 700 with its
		// 1034 default maximum.
		assertEquals(790f, bar(view, R.id.llRearPreasureValue).getSelectedMaxValue(), 0);
		((SeekBar) view.findViewById(R.id.sbFrontTemp)).setProgress(130);
		// Progress 130 shows and saves 125 °C.
		assertEquals("125 \u02daC", text(view, R.id.tvFrontTemp));
		SettingSteps.save(activity);
		CarElementDO car = SettingSteps.monitorCar(activity);
		assertEquals("690.0-1400.0 700.0-1034.0 125.0", car.FrontTireMinPressure + "-" + car.FrontTireMaxPressure
				+ " " + car.RearTireMinPressure + "-" + car.RearTireMaxPressure + " " + car.FrontTemperature);

		view.findViewById(R.id.btnResotre).performClick();
		// Restore on this layout gives 690 to 1034 kPa and 100 °C instead of the four-wheel 180 to
		// 300 and 80 °C.
		assertEquals("690.0 kPa", text(view, R.id.tvFrontMin));
		assertEquals("1034.0 kPa", text(view, R.id.tvRearMax));
		assertEquals("100 \u02daC", text(view, R.id.tvFrontTemp));
	}
}
