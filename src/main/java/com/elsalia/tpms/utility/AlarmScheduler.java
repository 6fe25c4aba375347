/*
 * Schedules a wake-up alarm that broadcasts to AlarmUp at once and then every timeInMin minutes.
 * The PendingIntent always matches (same intent, request code 0), so calling again replaces the
 * earlier schedule.
 */
package com.elsalia.tpms.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmScheduler {

	private Context context;

	public AlarmScheduler(Context context) {
		this.context = context;
	}

	public void startRepeatingAlarm(int timeInMin) {
		Intent alarmIntent = new Intent(context.getApplicationContext(),
				AlarmUp.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context.getApplicationContext(), 0, alarmIntent, 0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Minutes become milliseconds, so 5 gives 300000.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(), timeInMin * 60 * 1000,
				pendingIntent);
	}

}
