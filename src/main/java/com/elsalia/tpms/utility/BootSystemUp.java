/*
 * Starts a new BleScanner scan with the receiver's context on each broadcast, keeping no reference
 * to it.
 */
package com.elsalia.tpms.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beacon.scanner.BleScanner;

public class BootSystemUp extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new BleScanner(context)
                .startScanning();
    }
}
