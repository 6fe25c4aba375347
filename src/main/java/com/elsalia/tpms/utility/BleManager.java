/*
 * One transfer runs at a time and moves forward only through callbacks: the scan result leads to
 * connect, the connection to service discovery, discovery to enabling notifications, and each
 * confirmed write to the next packet. The scanCallback and gatt fields double as tokens, so every
 * callback first checks that it belongs to the current scan or connection and otherwise ignores
 * it. disconnect clears both tokens and the listener, which silences everything left from an older
 * transfer.
 */
package com.elsalia.tpms.utility;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Sends packets to the voice controller: scans for a device advertising
 * BleUuids.sensorServiceUuid, connects, discovers services, enables notifications on
 * notifyServiceUuid and writes the packets to writeServiceUuid one at a time, each after the
 * previous write is confirmed. The listener hears each state on the main thread.
 */
public class BleManager {
    /**
     * In a normal run: SEARCHING, CONNECTED, one SENT per packet, then DONE; FAILED can end any
     * step.
     */
    public static final int STATE_SEARCHING = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_SENT = 2;
    public static final int STATE_DONE = 3;
    public static final int STATE_FAILED = 4;

    public interface Listener {
        /**
         * sent and total count the packets; sent is only meaningful from STATE_SENT on.
         */
        void onStateChanged(int state, int sent, int total);
    }

    private final Context context;
    /**
     * GATT callbacks do not run on the main thread, so every state is posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private List<byte[]> packets;
    /**
     * Number of confirmed writes, which is also the index of the next packet to write.
     */
    private int sent;
    private Listener listener;

    public BleManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Drops any earlier transfer, then starts scanning; the rest follows from the callbacks.
     */
    public void sendPackets(List<byte[]> packets, Listener listener) {
        // Clears the old connection and listener first, so an earlier transfer cannot report into
        // the new listener.
        disconnect();
        this.packets = packets;
        this.sent = 0;
        this.listener = listener;

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        scanner = manager.getAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            // Bluetooth is off
            report(STATE_FAILED);
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // A result from a scan already stopped or replaced is ignored.
                if (scanCallback != this) return;
                // Stopping first means only the first matching device is used; results still in
                // flight find scanCallback null and are dropped.
                stopScan();
                connect(result.getDevice());
            }

            @Override
            public void onScanFailed(int errorCode) {
                if (scanCallback != this) return;
                stopScan();
                report(STATE_FAILED);
            }
        };
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(UUID.fromString(BleUuids.sensorServiceUuid))).build();
        report(STATE_SEARCHING);
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
    }

    /**
     * Stops scanning and closes the GATT connection; without either it does nothing. No state is
     * reported afterwards.
     */
    public void disconnect() {
        listener = null;
        stopScan();
        // The fields are cleared before disconnect and close, so callbacks caused by this call see
        // g != gatt and no FAILED follows a deliberate disconnect.
        BluetoothGatt g = gatt;
        gatt = null;
        writeCharacteristic = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    private void stopScan() {
        if (scanCallback != null && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    private void connect(BluetoothDevice device) {
        gatt = device.connectGatt(context, false, gattCallback);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                report(STATE_CONNECTED);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Losing the current connection at any step, including a failed attempt, ends the
                // transfer as failed.
                fail();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) return;
            writeCharacteristic = findCharacteristic(g, BleUuids.writeServiceUuid);
            // Without the write characteristic no packet can go, so the transfer fails before
            // touching notifications.
            if (status != BluetoothGatt.GATT_SUCCESS || writeCharacteristic == null) {
                fail();
                return;
            }
            BluetoothGattCharacteristic notify = findCharacteristic(g, BleUuids.notifyServiceUuid);
            BluetoothGattDescriptor config = notify == null ? null
                    : notify.getDescriptor(UUID.fromString(BleUuids.clientConfigUuid));
            // If the notify characteristic or its config descriptor is missing, writing starts at
            // once.
            if (config == null) {
                writeNext();
                return;
            }
            g.setCharacteristicNotification(notify, true);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // When the descriptor write cannot be queued, no onDescriptorWrite will arrive, so
            // writing starts here instead.
            if (!g.writeDescriptor(config)) {
                writeNext();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g != gatt) return;
            // The status is not checked: writing starts whether or not notifications were enabled.
            writeNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (g != gatt) return;
            // One refused write aborts the rest; the last SENT count stays at the packets
            // confirmed before it.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail();
                return;
            }
            // Example: with 3 packets, the confirmations report SENT with 1, 2 and 3, and the next
            // writeNext reports DONE with 3 of 3.
            sent++;
            report(STATE_SENT);
            writeNext();
        }
    };

    /**
     * The characteristic of that UUID in any service, or the first characteristic of a service of
     * that UUID.
     */
    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt g, String uuid) {
        UUID id = UUID.fromString(uuid);
        for (BluetoothGattService service : g.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(id);
            if (c != null) return c;
            // The fallback lets the uuid name a service instead of a characteristic; that
            // service's first characteristic is then taken.
            if (service.getUuid().equals(id) && !service.getCharacteristics().isEmpty()) {
                return service.getCharacteristics().get(0);
            }
        }
        return null;
    }

    private void writeNext() {
        // An empty packet list reaches this with sent 0 and finishes as DONE with 0 of 0.
        if (sent >= packets.size()) {
            report(STATE_DONE);
            disconnect();
            return;
        }
        writeCharacteristic.setValue(packets.get(sent));
        // false means the write was not queued, so no onCharacteristicWrite will come to move the
        // transfer on.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            fail();
        }
    }

    private void fail() {
        // Reported before disconnect, which clears the listener that report reads.
        report(STATE_FAILED);
        disconnect();
    }

    private void report(final int state) {
        // Listener, count and total are captured now, so the posted update shows the values of
        // this moment even if sent changes before it runs.
        final Listener target = listener;
        final int count = sent;
        final int total = packets.size();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onStateChanged(state, count, total);
                }
            }
        });
    }
}
