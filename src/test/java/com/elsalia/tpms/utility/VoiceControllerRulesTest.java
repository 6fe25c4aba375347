/*
 * Tests BleManager and the packet builder without any screen. The packet test builds a car whose
 * two tyres are listed as location 3 then 1, compares each packet with fixed hex, and checks Crc8
 * on the standard input "123456789". The transfer tests start a BleManager on one dummy packet
 * with a listener that records each state, then drive the shadow scanner and GATT. Disconnecting
 * during the search must stop it and ignore late results, while a refused write or a lost
 * connection must end in STATE_FAILED with the GATT closed.
 */
package com.elsalia.tpms.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The rules under the voice controller transfer: the 4-wheel packets, their CRC8, and disconnecting. */
@RunWith(RobolectricTestRunner.class)
public class VoiceControllerRulesTest {

	private static TireElementDO tire(int location, String serial) {
		TireElementDO tire = new WebServiceDO().new TireElementDO();
		tire.Location = location;
		tire.SerialNumber = serial;
		return tire;
	}

	@Test
	public void quadPacketsFollowTheTireListWithTheirAxleLimitsAndEndInCrc8() {
		CarElementDO car = new WebServiceDO().new CarElementDO();
		car.CarType = 4;
		car.RearTireMaxPressure = 350;
		car.RearTireMinPressure = 220;
		car.RearTemperature = 90;
		car.TirePressureUnit = 3;
		// Listed as location 3 then 1; the packets follow this list order, not the locations.
		car.TireList.add(tire(3, "1A2B3"));
		car.TireList.add(tire(1, "C4D5E"));

		List<byte[]> packets = new QuadWheelPacketBuilder(car).buildAllPackets();
		HexCodec hex = new HexCodec();
		// 55, location, serial, max and min pressure / 2.5, temperature + 40, unit, CRC8 (x^8+x^2+x+1)
		assertEquals(2, packets.size());
		// By the formulas above, the first packet carries 350 / 2.5 = 140 = 0x008C, 220 / 2.5 = 88
		// = 0x0058 and 90 + 40 = 130 = 0x82, and serial 1A2B3 as 0001a2b3.
		assertArrayEquals(hex.toBytes("55600001a2b3008c0058820418"), packets.get(0));
		// Location 1 gets 0x0078, 0x0048 and 0x78, which are 300, 180 and 80 by the same formulas,
		// though the test sets no front values.
		assertArrayEquals(hex.toBytes("5500000c4d5e0078004878040f"), packets.get(1));

		Crc8 crc = new Crc8();
		crc.updateBytes("123456789".getBytes(StandardCharsets.US_ASCII));
		// 0xF4 is the check value of this CRC-8 over the ASCII digits 1 to 9.
		assertEquals(0xF4, crc.getValue());
	}

	/**
	 * States reported to the listener in order; a test that starts a second transfer clears it by
	 * hand.
	 */
	private final List<Integer> states = new ArrayList<>();

	/** A manager sending one packet, its listener recording the states; the controller is found. */
	private BleManager startTransfer(BluetoothDevice controller) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// With null, nothing is advertised, so the manager stays searching.
		if (controller != null) {
			byte[] uuid16 = {3, 0x03, 0x01, (byte) 0xED};
			shadowOf(scanner()).addScanResult(new ScanResult(controller, ScanRecord.parseFromBytes(uuid16), -50, 0));
		}
		BleManager manager = new BleManager(RuntimeEnvironment.getApplication());
		// A single byte is enough to drive the transfer; sent and total are not recorded.
		manager.sendPackets(Collections.singletonList(new byte[] {0x55}), new BleManager.Listener() {
			@Override
			public void onStateChanged(int state, int sent, int total) {
				states.add(state);
			}
		});
		return manager;
	}

	private static BluetoothLeScanner scanner() {
		return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
	}

	private static BluetoothDevice device(String address) {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	}

	@Test
	public void disconnectWithoutAConnectionDoesNothingAndLaterResultsAreIgnored() {
		// A manager that never searched or connected must take disconnect without throwing.
		new BleManager(RuntimeEnvironment.getApplication()).disconnect();

		BleManager manager = startTransfer(null);
		// The callback is kept so a result can be fed to it after the manager has stopped
		// scanning.
		ScanCallback callback = shadowOf(scanner()).getScanCallbacks().iterator().next();
		manager.disconnect();
		assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
		BluetoothDevice late = device("00:11:22:33:44:66");
		callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
				new ScanResult(late, ScanRecord.parseFromBytes(new byte[] {3, 0x03, 0x01, (byte) 0xED}), -50, 0));
		// A second disconnect must also pass. Afterwards no GATT is opened on the late device, and
		// SEARCHING is the only state ever reported.
		manager.disconnect();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(late).getBluetoothGatts().isEmpty());
		assertEquals(Collections.singletonList(BleManager.STATE_SEARCHING), states);
	}

	@Test
	public void aRefusedWriteOrALostConnectionFailsAndCloses() {
		BluetoothDevice controller = device("00:11:22:33:44:55");
		startTransfer(controller);
		BluetoothGatt gatt = shadowOf(controller).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleUuids.sensorServiceUuid), 0);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleUuids.writeServiceUuid),
				BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		shadowOf(gatt).addDiscoverableService(service);
		// Every write is refused with GATT_FAILURE, so the transfer fails once it tries to write
		// after connecting.
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
		shadowOf(gatt).notifyConnection(controller.getAddress());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BleManager.STATE_FAILED, (int) states.get(states.size() - 1));
		assertTrue(shadowOf(gatt).isClosed());

		states.clear();
		startTransfer(controller);
		// The second transfer opens a new GATT on the same device at index 1. No service is added
		// this time, and the link drops right after connecting.
		gatt = shadowOf(controller).getBluetoothGatts().get(1);
		shadowOf(gatt).notifyConnection(controller.getAddress());
		shadowOf(gatt).notifyDisconnection(controller.getAddress());
		shadowOf(Looper.getMainLooper()).idle();
		// The whole state history must be exactly searching, connected, failed, with no sending in
		// between.
		assertEquals(Arrays.asList(BleManager.STATE_SEARCHING, BleManager.STATE_CONNECTED, BleManager.STATE_FAILED), states);
		assertTrue(shadowOf(gatt).isClosed());
	}
}
