/*
 * Gives callers one call that launches ServiceScan with the start method the running Android
 * version accepts.
 */
package com.beacon.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elsalia.tpms.app.ServiceScan;

/**
 * Starts ServiceScan, the service that ranges the tyre sensors' beacons. From Android 8 it is
 * started as a foreground service (ServiceScan then calls startForeground itself).
 */
public class BleScanner {
    private Context context;

    public BleScanner(Context context) {
        this.context = context;
    }

    public void startScanning() {
        Intent intent = new Intent(context, ServiceScan.class);

        // Android 8.0 (API 26) limits plain background service starts, so the foreground start is
        // used from there on; earlier versions lack startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
