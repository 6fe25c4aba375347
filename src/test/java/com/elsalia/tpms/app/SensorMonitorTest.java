/*
 * Follows a tyre sensor reading from the beacon library's range callback, through ServiceScan's
 * decoding and broadcast, to the monitor screens, the spoken and notified alarms, and the Log.csv
 * file. Each monitor test builds one car with paired sensors through monitor, starts the scanning
 * service with startScan, then sends readings with reading or HostSetup.range and idles the main
 * looper. Rules that span ten minutes are reached by idleFor, which moves Robolectric's clock that
 * the instrumented app code reads. The screen's 10-second check is run by hand, because it uses a
 * real-time Timer.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceDO;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

/**
 * Sensor readings from ServiceScan to the monitor screens, alarms and Log.csv. The app's packages are
 * instrumented so that their System.currentTimeMillis() follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.elsalia.tpms", "com.datalog"})
public class SensorMonitorTest {

	// the sensor regions' uuids: sensor types 1, 2 and 3
	private static final String TYPE1 = "b54adc00-67f9-11d9-9669-0800200c9a66";
	private static final String TYPE2 = "b54adc00-67f9-11d9-9669-0800200c9a67";
	private static final String TYPE3 = "b54adc00-67f9-11d9-9669-0800200c9a6a";

	// Set by monitor and read by the @After method, which calls stopCurrentFragment on it. Tests
	// that never open a monitor leave it null.
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		HostSetup.resetPreferenceStore();
	}

	@After
	public void stopScreenTimer() {
		if (activity != null) {
			activity.stopCurrentFragment();
		}
	}

	/**
	 * A car of the layout behind the button, its sensors paired from firstLocation on as the sensor
	 * setting screens save them, then picked in the menu so its monitor screen shows.
	 */
	private MainActivity monitor(int layoutButton, boolean alert, int firstLocation, String... serials) throws Exception {
		activity = HostSetup.startOffline();
		activity.findViewById(layoutButton).performClick();
		HostSetup.idle();
		PreferenceStore store = PreferenceStore.getInstance(activity);
		// The layout button has just added the only car, so index 0 is that car.
		CarElementDO car = store.getCarData().ResponseData.CarList.get(0);
		car.AlertStatus = alert;
		for (int i = 0; i < serials.length; i++) {
			WebServiceDO.TireElementDO tire = (new WebServiceDO()).new TireElementDO();
			// Sensors take consecutive locations from firstLocation. For example, a firstLocation
			// of 1 with four serials pairs locations 1 to 4, as in the four-wheel alarm test.
			tire.Location = firstLocation + i;
			tire.SerialNumber = serials[i];
			car.TireList.add(tire);
		}
		// The car is saved as the monitored car and pushed to the menu before row 0 is clicked, so
		// the screen opens with these tyres.
		store.saveMonitorCarData(car);
		activity.updateCarList(car);
		HostSetup.menuRow(activity, 0).performClick();
		HostSetup.idle();
		return activity;
	}

	/** Starts the scanning service and returns its text-to-speech. */
	private static TextToSpeech startScan() throws Exception {
		HostSetup.startScanService();
		// The instance is taken right after the service starts, so the latest one is the one made
		// during that start.
		return ShadowTextToSpeech.getLastTextToSpeechInstance();
	}

	/** A type 1 sensor reading: the temperature byte is the value + 40, the pressure byte kPa / 2.5. */
	private static void reading(int major, int celsius, double kPa) {
		// For example, 20 ˚C and 320 kPa give temperature byte 60 and pressure byte 128, so minor
		// is 0x3C80. A kPa value that is not a multiple of 2.5 is truncated by the int cast.
		HostSetup.range(TYPE1, major, ((celsius + 40) << 8) | (int) (kPa / 2.5));
	}

	private static Fragment content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	private static String text(View slot, int id) {
		return ((TextView) slot.findViewById(id)).getText().toString();
	}

	private static int icon(View slot, int id) {
		// Compares the resource id the drawable was created from, so a test can name the expected
		// status icon.
		return shadowOf(((ImageView) slot.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static boolean tintedRed(View label) {
		// The label counts as red only when its background carries a color filter equal to a red
		// SRC_ATOP filter.
		return new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP).equals(label.getBackground().getColorFilter());
	}

	/** The text of the alarm notification (the app posts every alarm under id 812), or null. */
	private static String alarmNotification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(812);
		return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The newest broadcast is last in the list; with none sent, get(-1) throws.
		return sent.get(sent.size() - 1);
	}

	private static String decoded(String uuid, int major, int minor) {
		HostSetup.range(uuid, major, minor);
		Intent broadcast = lastBroadcast();
		// Joins the major, temperature, pressure and battery extras with commas, so one string
		// compares all four decoded values.
		return broadcast.getStringExtra("com.elsalia.broadcast.data.marjor") + ","
				+ broadcast.getStringExtra("com.elsalia.broadcast.data.temperature") + ","
				+ broadcast.getStringExtra("com.elsalia.broadcast.data.preasure") + ","
				+ broadcast.getBooleanExtra("com.elsalia.broadcast.data.battery", false);
	}

	@Test
	public void eachSensorTypeDecodesTemperaturePressureAndBattery() throws Exception {
		PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setLoginMode("offline");
		HostSetup.startScanService();
		// type 1: 0x8A drops its top bit, 10 - 40; 0x64 * 2.5; 0xFF gives 87, the low battery mark
		assertEquals("101A3,-30,250.0,false", decoded(TYPE1, 0x1A3, 0x8A64));
		// Only the high byte changes, so the pressure stays 250.0 and just the battery flag flips.
		assertEquals("101A3,-30,250.0,true", decoded(TYPE1, 0x1A3, 0xFF64));
		// type 2: six bits 10 * 2 - 40; the flag bit adds 256 to 0x10; six bits 63 give 86, low battery
		assertEquals("102B4,-20,680.0,false", decoded(TYPE2, 0x2B4, 0xCA10));
		assertEquals("102B4,-20,680.0,true", decoded(TYPE2, 0x2B4, 0xFF10));
		// type 3: six bits 10 * 3 - 40; six bits 63 give 149, low battery
		assertEquals("103C5,-10,680.0,false", decoded(TYPE3, 0x3C5, 0xCA10));
		assertEquals("103C5,-10,680.0,true", decoded(TYPE3, 0x3C5, 0xFF10));
	}

	/**
	 * A reading of 20 ˚C and 320 kPa (over the rear limit of 300) for the car's tyre in the last
	 * slot: the slot shows it in the car's units (psi, ˚C) with the pressure icon in error; the
	 * car's alert switch is off, so the alarm is posted but not spoken.
	 */
	private void screenShowsItsTyre(int layoutButton, Class<?> screen, int slotId, int location) throws Exception {
		// The single serial is paired at the layout's last location, whose slot is slotId.
		monitor(layoutButton, false, location, "001A3");
		assertEquals(screen, content(activity).getClass());
		TextToSpeech speech = startScan();
		reading(0x1A3, 20, 320);
		View slot = activity.findViewById(slotId);
		// 320 kPa is about 46.41 psi, shown with one decimal.
		assertEquals("46.4", text(slot, R.id.tvWheelPressure));
		assertEquals("psi", text(slot, R.id.tvInit));
		assertEquals("20 \u02daC", text(slot, R.id.tvWheelTemp));
		assertEquals(R.drawable.status_pressure_error, icon(slot, R.id.ivPressureStatus));
		assertNull(shadowOf(speech).getLastSpokenText());
		assertNotNull(alarmNotification());
	}

	@Test
	public void twoWheelScreenShowsItsTyre() throws Exception {
		screenShowsItsTyre(R.id.btnWheel2, TwoWheelFragment.class, R.id.icl2, 2);
	}

	@Test
	public void threeWheelScreenShowsItsTyre() throws Exception {
		screenShowsItsTyre(R.id.btnWheel3_1, ThreeWheelFragment.class, R.id.icl3, 3);
	}

	@Test
	public void threeWheelAltScreenShowsItsTyre() throws Exception {
		// The alternate three-wheel layout uses the same slot id, icl3, for location 3.
		screenShowsItsTyre(R.id.btnWheel3_2, ThreeWheelAltFragment.class, R.id.icl3, 3);
	}

	@Test
	public void fourWheelScreenShowsItsTyre() throws Exception {
		screenShowsItsTyre(R.id.btnWheel4, WheelFourFragment.class, R.id.icl4, 4);
	}

	@Test
	public void sixWheelScreenShowsItsTyre() throws Exception {
		screenShowsItsTyre(R.id.btnWheel6_1, WheelSixOneFragment.class, R.id.icl6, 6);
	}

	@Test
	public void sixWheelAltScreenShowsItsTyre() throws Exception {
		screenShowsItsTyre(R.id.btnWheel6_2, WheelSixTwoFragment.class, R.id.icl6, 6);
	}

	@Test
	public void thirtyEightWheelScreenShowsItsTyre() throws Exception {
		screenShowsItsTyre(R.id.btnWheel38, CarModel38Fragment.class, R.id.icl38, 38);
	}

	private void assertAlarm(TextToSpeech speech, int slotId, int labelId, int iconId, int errorIcon, String alarm) {
		View slot = activity.findViewById(slotId);
		// Checks the slot's icon and the red tint on both its number and the tyre's label outside
		// the slot, then that the same text was spoken and posted.
		assertEquals(errorIcon, icon(slot, iconId));
		assertTrue(tintedRed(slot.findViewById(R.id.tvNo)));
		assertTrue(tintedRed(activity.findViewById(labelId)));
		assertEquals(alarm, shadowOf(speech).getLastSpokenText());
		assertEquals(alarm, alarmNotification());
	}

	@Test
	public void overLimitsLowBatteryAndALeakTurnTheTyreToErrorAndRaiseTheAlarm() throws Exception {
		monitor(R.id.btnWheel4, true, 1, "001A3", "002B4", "003C5", "004D6");
		TextToSpeech speech = startScan();
		// 320 kPa raises a pressure alert on location 1, spoken as the left front tyre.
		reading(0x1A3, 20, 320);
		assertAlarm(speech, R.id.icl1, R.id.tvWheel01, R.id.ivPressureStatus, R.drawable.status_pressure_error,
				"Left front tyre pressure alert");
		// 80 ˚C at a normal pressure raises only a temperature alert on location 2.
		reading(0x2B4, 80, 250);
		assertAlarm(speech, R.id.icl2, R.id.tvWheel02, R.id.ivTempureStataus, R.drawable.status_tempure_error,
				"Right front tyre temperature alert");
		HostSetup.range(TYPE1, 0x3C5, 0x7F64); // temperature byte 87: low battery
		assertAlarm(speech, R.id.icl3, R.id.tvWheel03, R.id.ivBatteryStatus, R.drawable.status_battery_error,
				"Left rear tyre battery alert");
		reading(0x4D6, 20, 250);
		// The drop from 250 to 220 kPa, 30 kPa, marks a leak on location 4.
		reading(0x4D6, 20, 220);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the leak alarm is announced 3 s later
		assertAlarm(speech, R.id.icl4, R.id.tvWheel04, R.id.ivDecompressionStatus, R.drawable.status_decompression_error,
				"Right rear tyre leak alert");
	}

	@Test
	public void aLeakAlarmHoldsUntilThePressureRisesBy30() throws Exception {
		monitor(R.id.btnWheel2, false, 1, "001A3");
		startScan();
		View slot = activity.findViewById(R.id.icl1);
		// Traced: 250 is the baseline. 220 is 30 lower and starts the leak. 230 rises only 10 from
		// 220 and keeps the leak. 260 rises 40 and clears it.
		int[] kPa = {250, 220, 230, 260};
		int[] shown = {R.drawable.status_decompression_normal, R.drawable.status_decompression_error,
				R.drawable.status_decompression_error, R.drawable.status_decompression_normal};
		for (int i = 0; i < kPa.length; i++) {
			reading(0x1A3, 20, kPa[i]);
			assertEquals("reading " + kPa[i], shown[i], icon(slot, R.id.ivDecompressionStatus));
		}
		// a leak over ten minutes later is a new alarm, timed from its own start
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(1));
		// After the ten minutes, 230 is 30 below the last reading of 260 and counts as a new leak.
		reading(0x1A3, 20, 230);
		assertEquals(R.drawable.status_decompression_error, icon(slot, R.id.ivDecompressionStatus));
	}

	@Test
	public void aSensorNotOnTheMonitoredCarIsBroadcastButNeitherSavedNorLogged() throws Exception {
		monitor(R.id.btnWheel2, false, 1, "001A3");
		startScan();
		// 0x2B4 is not among the car's serials, so only the broadcast carries it.
		reading(0x2B4, 20, 250);
		assertEquals("002B4", lastBroadcast().getStringExtra("com.elsalia.broadcast.data.marjor"));
		assertNull(PreferenceStore.getInstance(activity).getTireData("002B4"));
		// No row is written for a sensor that is not on the car, so Log.csv is never created.
		assertFalse(new File(activity.getFilesDir(), "Log.csv").exists());
		// The slot for location 1 stays empty because its own sensor never reported.
		assertEquals("", text(activity.findViewById(R.id.icl1), R.id.tvWheelPressure));
	}

	@Test
	public void allTyresCorrectIsSpokenOnceAndATyreSilentForTenMinutesGreysOut() throws Exception {
		monitor(R.id.btnWheel2, false, 1, "001A3", "002B4");
		// the text-to-speech data check MainActivity asks for at start; its speech starts with the result
		Intent check = shadowOf(activity).getNextStartedActivity();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		// Passing the voice data check makes MainActivity create its text-to-speech, which is
		// taken next as speech.
		shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		startScan();
		reading(0x1A3, 20, 250);
		reading(0x2B4, 20, 250);
		// the screen's check, which its handler runs every 10 s on a java.util.Timer (real time)
		TimerTask check10s = ((TwoWheelFragment) content(activity)).tireHandler.new TireTimeoutTask(activity);
		check10s.run();
		// The check runs twice with both tyres fine, yet the all-correct message is spoken only
		// once.
		check10s.run();
		assertEquals(Collections.singletonList(activity.getString(R.string.all_tire_correct)),
				shadowOf(speech).getSpokenTextList());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(1));
		// Only 001A3 reports after the ten minutes, so the next check greys out 002B4 and shows
		// its connect error.
		reading(0x1A3, 20, 250);
		check10s.run();
		View heard = activity.findViewById(R.id.icl1);
		View silent = activity.findViewById(R.id.icl2);
		assertEquals(R.drawable.status_connect_error, icon(silent, R.id.ivConnectStatus));
		assertEquals(Color.GRAY, ((TextView) silent.findViewById(R.id.tvWheelPressure)).getCurrentTextColor());
		assertEquals(Color.GRAY, ((TextView) silent.findViewById(R.id.tvWheelTemp)).getCurrentTextColor());
		// The tyre that was heard keeps its normal icon and text color.
		assertNotEquals(R.drawable.status_connect_error, icon(heard, R.id.ivConnectStatus));
		assertNotEquals(Color.GRAY, ((TextView) heard.findViewById(R.id.tvWheelPressure)).getCurrentTextColor());
	}

	@Test
	public void storedReadingsAreReplayedWhenTheMonitorScreenIsShownAgain() throws Exception {
		monitor(R.id.btnWheel4, false, 1, "001A3");
		startScan();
		reading(0x1A3, 20, 250);
		View slot = activity.findViewById(R.id.icl1);
		// 250 kPa is about 36.26 psi, shown as 36.3.
		assertEquals("36.3", text(slot, R.id.tvWheelPressure));
		// the user leaves the app; a reading comes meanwhile and is only stored
		HostSetup.mainController.pause().stop();
		reading(0x1A3, 30, 280);
		assertEquals("36.3", text(slot, R.id.tvWheelPressure));
		HostSetup.mainController.restart().start().resume();
		HostSetup.idle();
		// Resuming replays the stored reading: 280 kPa is about 40.6 psi, and 30 ˚C replaces 20.
		assertEquals("40.6", text(slot, R.id.tvWheelPressure));
		assertEquals("30 \u02daC", text(slot, R.id.tvWheelTemp));
	}

	@Test
	public void logCsvHasItsHeaderOnceThenARowPerReadingAndTheRecordAlarmAppendsRows() throws Exception {
		monitor(R.id.btnWheel2, false, 1, "001A3", "002B4");
		startScan();
		reading(0x1A3, 20, 250);
		reading(0x2B4, 30, 280);
		reading(0x3C5, 20, 250); // not on the car
		// the record alarm MainActivity schedules at start (AlarmScheduler), delivered as Android
		// delivers an explicit broadcast to a manifest receiver (Robolectric only delivers to registered ones)
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The pending intent's saved intent names the receiver class, which is built by reflection
		// and called directly.
		Intent record = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		((BroadcastReceiver) Class.forName(record.getComponent().getClassName()).getConstructor().newInstance())
				.onReceive(RuntimeEnvironment.getApplication(), record);

		List<String> lines = Files.readAllLines(new File(activity.getFilesDir(), "Log.csv").toPath());
		// Each row ends with the sensor id after a tab, then temperature, pressure and a battery
		// column of 0. The leading date and time vary, so only the endings are compared. The
		// record alarm writes the same two tyres' readings again, giving the header, two live rows
		// and two recorded rows; 0x3C5 adds none.
		String[] rows = {"Date Time,Id,Tempature,Pressure,Battery", ",\t001A3,20,250.0,0", ",\t002B4,30,280.0,0",
				",\t001A3,20,250.0,0", ",\t002B4,30,280.0,0"};
		assertEquals(rows.length, lines.size());
		for (int i = 0; i < rows.length; i++) {
			assertTrue(lines.get(i), lines.get(i).endsWith(rows[i]));
		}
	}
}
