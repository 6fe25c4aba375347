/*
 * Holds the Bluetooth LE UUID strings for the client characteristic configuration descriptor and
 * for the write, sensor and notify services, with a private map naming the write and notify
 * service UUIDs.
 */
package com.elsalia.tpms.utility;

import java.util.HashMap;

public class BleUuids {
    private static HashMap<String, String> serviceNames = new HashMap<String, String>();
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";
    public static String writeServiceUuid = "0000fd02-0000-1000-8000-00805f9b34fb";
    public static String sensorServiceUuid = "0000ed01-0000-1000-8000-00805f9b34fb";
    public static String notifyServiceUuid = "0000fd01-0000-1000-8000-00805f9b34fb";

    static {
        serviceNames.put(writeServiceUuid, "Writer Controller Service");
        serviceNames.put(notifyServiceUuid, "Notify Controller Service");
    }
}
