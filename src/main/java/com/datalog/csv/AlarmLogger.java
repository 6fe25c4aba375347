/*
 * Reads the monitored car and each tyre's latest reading from PreferenceStore and appends CSV rows
 * for the recent ones to the given file. The single method opens the file in append mode and
 * writes a header only when there is no content yet. The writer is closed in all cases, and an
 * IOException from opening or writing reaches the caller.
 */
package com.datalog.csv;

import android.content.Context;
import android.text.format.DateFormat;

import com.elsalia.tpms.sensor.SensorRecords.ReadingData;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceDO;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;

/**
 * Writes the record rows of Log.csv on each record alarm, in the row format and header of
 * ServiceScan.appendLog.
 */
public class AlarmLogger {

    /**
     * Appends one row per tyre of the monitored car whose stored reading is newer than
     * intervalMinutes; the header row is written first when the file is new or empty. Nothing is
     * written without a monitored car.
     */
    public void log(Context context, File file, int intervalMinutes) throws IOException {
        PreferenceStore store = PreferenceStore.getInstance(context);
        WebServiceDO.CarElementDO car = store.getMonitorCarData();

        if (car == null) {
            return;
        }

        // Cutoff in milliseconds; the 60L keeps the product long, so large intervals cannot
        // overflow int. Example: intervalMinutes 5 gives now minus 300000, and a reading taken
        // exactly at that instant is skipped.
        long oldest = System.currentTimeMillis() - intervalMinutes * 60L * 1000L;
        // Checked before the writer opens, because opening in append mode creates the file and
        // would hide that it was new.
        boolean newFile = !file.exists() || file.length() == 0;
        FileWriter writer = new FileWriter(file, true);

        try {
            if (newFile) {
                String header = MessageFormat.format("{0},{1},{2},{3},{4}", "Date Time",
                        "Id", "Tempature",
                        "Pressure", "Battery");
                writer.write(header + System.getProperty("line.separator"));
            }

            for (WebServiceDO.TireElementDO tire : car.TireList) {
                ReadingData data = store.getTireData(tire.SerialNumber);

                // A tyre with no stored reading is skipped like a stale one.
                if (data == null || data.timeInMillis <= oldest) {
                    continue;
                }

                // The same strings ServiceScan logs: the temperature is a whole number, the
                // pressure a multiple of 2.5, and the battery "B" when low or else "0".
                String dateTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(data.timeInMillis)).toString();
                String text = MessageFormat.format("{0},{1},{2},{3},{4}", dateTime,
                        "\t" + data.serialNumber.toUpperCase(), String.valueOf(Math.round(data.temperature)),
                        String.valueOf((double) data.pressure), data.batteryLow ? "B" : "0");
                writer.write(text + System.getProperty("line.separator"));
            }
        } finally {
            writer.close();
        }
    }
}
