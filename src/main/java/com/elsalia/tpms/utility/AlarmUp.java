/*
 * On each broadcast it hands AlarmLogger the app-private Log.csv file and the record interval from
 * PreferenceStore; any exception from that call is printed and dropped.
 */
package com.elsalia.tpms.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.datalog.csv.AlarmLogger;

import java.io.File;

public class AlarmUp extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Alarm", "Receive Alarm");

        File file = new File(context.getFilesDir().getAbsolutePath() + "/Log.csv");

        AlarmLogger logger = new AlarmLogger();

        try {
            logger.log(context, file,
                    PreferenceStore.getInstance(context).getRecordInterval());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
