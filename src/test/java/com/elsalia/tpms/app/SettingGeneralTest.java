/*
 * Robolectric tests of the settings screen's own rows: alarm ringtone, record interval, alert
 * switch, scan timer, log e-mail and About. Each test opens the settings for a four-wheel layout
 * and clicks a row. Picker and chooser requests are captured through the activity shadow and
 * answered with receiveResult. The results are read back from the labels, from PreferenceStore,
 * from the car in the fragment's arguments, from the alarm shadow or from files in the app's files
 * directory.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** SettingFragment's own settings: ringtone, record interval, alerts, scan timer, log e-mail, About. */
@RunWith(RobolectricTestRunner.class)
public class SettingGeneralTest {

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static CarElementDO car(MainActivity activity) {
		// The car is read again from the arguments on every call, so each assert sees the Ring
		// value set by the latest pick.
		return (CarElementDO) SettingSteps.content(activity).getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
	}

	/** The alert tone row, then the picker's answer. */
	private static Intent pickTone(MainActivity activity, View view, Uri picked) {
		// Clicking the tone row must start the system ringtone picker, which is answered with the
		// given URI, or with null for silent.
		view.findViewById(R.id.rlHintVoice).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		// The picker request is returned so the caller can inspect what the picker was started
		// with.
		return picker.intent;
	}

	@Test
	public void alarmRingtoneIsPickedPerCarAndClearedBySilent() throws Exception {
		MainActivity activity = SettingSteps.openSettings(R.id.btnWheel4);
		View view = SettingSteps.content(activity).getView();
		PreferenceStore store = PreferenceStore.getInstance(activity);
		String carId = car(activity).CarId;
		// With no tone chosen the label reads ringtone_set; after a pick it reads
		// ringstone_setting.
		assertEquals(activity.getString(R.string.ringtone_set), text(view, R.id.tvHintVoice));

		pickTone(activity, view, Uri.parse("content://media/internal/audio/media/12"));
		assertEquals("content://media/internal/audio/media/12", store.getAlarmValue(carId));
		assertEquals("content://media/internal/audio/media/12", car(activity).Ring);
		assertEquals(activity.getString(R.string.ringstone_setting), text(view, R.id.tvHintVoice));

		Intent again = pickTone(activity, view, null);
		// The second picker is opened with the tone chosen before as its existing URI.
		assertEquals(Uri.parse("content://media/internal/audio/media/12"),
				again.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		assertEquals("", store.getAlarmValue(carId));
		// A silent answer clears the two places differently: the store holds an empty string and
		// the car's Ring holds null.
		assertEquals(null, car(activity).Ring);
		assertEquals(activity.getString(R.string.ringtone_set), text(view, R.id.tvHintVoice));

		// the picker's default entry, a settings URI, is kept whole
		pickTone(activity, view, Settings.System.DEFAULT_NOTIFICATION_URI);
		assertEquals("content://settings/system/notification_sound", store.getAlarmValue(carId));
		assertEquals("content://settings/system/notification_sound", car(activity).Ring);
	}

	@Test
	public void recordIntervalIsChosenFromTheListAndTheAlarmIsSetAgain() throws Exception {
		MainActivity activity = SettingSteps.openSettings(R.id.btnWheel4);
		View view = SettingSteps.content(activity).getView();
		// The interval starts at 120 min.
		assertEquals("120 min", text(view, R.id.tvRecordInterval));
		view.findViewById(R.id.rlRecordInterval).performClick();
		HostSetup.idle();
		// The third list entry (index 2) is 10 min, and the value is stored in minutes.
		SettingSteps.pick(2);
		assertEquals("10 min", text(view, R.id.tvRecordInterval));
		assertEquals(10, PreferenceStore.getInstance(activity).getRecordInterval());
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The alarm is scheduled again with the new period: 10 × 60 × 1000 = 600000 ms.
		assertEquals(10 * 60 * 1000, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void alertSwitchIsSavedWithTheCar() throws Exception {
		MainActivity activity = SettingSteps.openSettings(R.id.btnWheel4);
		View view = SettingSteps.content(activity).getView();
		// The switch starts off, and one click turns it on and updates the title.
		assertEquals("Alerts (Off)", text(view, R.id.tvHintSwitchTitle));
		((Switch) view.findViewById(R.id.swSwitch)).performClick();
		assertEquals("Alerts (On)", text(view, R.id.tvHintSwitchTitle));
		SettingSteps.save(activity);
		// The switch state reaches the monitored car only through save.
		assertTrue(SettingSteps.monitorCar(activity).AlertStatus);
	}

	@Test
	public void scanTimerStepsBy300AndWrapsToZero() throws Exception {
		MainActivity activity = SettingSteps.openSettings(R.id.btnWheel4);
		TextView timer = (TextView) SettingSteps.content(activity).getView().findViewById(R.id.btnScanSecond);
		StringBuilder shown = new StringBuilder(timer.getText());
		// Seven clicks from 0 step through 300 to 1800 in six clicks, and the seventh wraps back
		// to 0; the stored scan timer follows the label.
		for (int i = 0; i < 7; i++) {
			timer.performClick();
			shown.append(' ').append(timer.getText());
		}
		assertEquals("0 300 600 900 1200 1500 1800 0", shown.toString());
		assertEquals(0, PreferenceStore.getInstance(activity).getScanTimer());
	}

	@Test
	public void theLogIsSentByEmailAsACopyAndWithoutALogTheMessageShows() throws Exception {
		MainActivity activity = SettingSteps.openSettings(R.id.btnWheel4);
		View send = SettingSteps.content(activity).getView().findViewById(R.id.btnSendSetting);
		send.performClick();
		// With no Log.csv in the files directory, sending shows the no_log_data toast and nothing
		// is started.
		assertEquals(activity.getString(R.string.no_log_data), ShadowToast.getTextOfLatestToast());

		Files.write(new File(activity.getFilesDir(), "Log.csv").toPath(), "Serial,Pressure\nA0001,250\n".getBytes(StandardCharsets.UTF_8));
		send.performClick();
		// The send request is wrapped in a chooser; the ACTION_SEND intent sits in EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is served through the app's own content authority instead of as a raw
		// file path.
		assertEquals("com.elsalia.tpms.app.provider", attached.getAuthority());
		// The log is copied byte for byte to TpmsLog/Log.csv, which is the file attached.
		assertEquals("Serial,Pressure\nA0001,250\n", new String(Files.readAllBytes(
				new File(activity.getFilesDir(), "TpmsLog/Log.csv").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		MainActivity activity = SettingSteps.openSettings(R.id.btnWheel4);
		View about = SettingSteps.tap(activity, R.id.btnAbout).getView();
		assertEquals(AboutFragment.class, SettingSteps.content(activity).getClass());
		assertEquals("v2.1.5", text(about, R.id.tv_version));
		assertEquals(activity.getString(R.string.about_title), ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
	}
}
