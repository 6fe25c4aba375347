/*
 * Builds a four-wheel car offline, enters four sensor IDs and fakes the voice controller with
 * Robolectric's Bluetooth shadows. The fake is a scan result advertising 16-bit service ed01 plus
 * a GATT whose service is added before the connection is reported. The write characteristic is
 * subclassed to record every value the app sets, so the sequence can be compared with
 * QuadWheelPacketBuilder's packets and each CRC8 checked. Other tests check the learning button's
 * note dialog and that saving the settings or leaving the voice screen stops the search or closes
 * the GATT.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elsalia.tpms.utility.BleUuids;
import com.elsalia.tpms.utility.Crc8;
import com.elsalia.tpms.utility.QuadWheelPacketBuilder;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The voice controller jobs: the car's sensor table written to it over Bluetooth LE. */
@RunWith(RobolectricTestRunner.class)
public class VoiceControllerTest {

	/**
	 * Five hex digits each. A packet carries them in bytes 2 to 5 with 000 in front, so 1A2B3
	 * becomes 00 01 A2 B3.
	 */
	private static final String[] SENSORS = {"1A2B3", "C4D5E", "0F1A2", "B3C4D"};
	/**
	 * Slot views of locations 1 to 4, in the same order as SENSORS.
	 */
	private static final int[] SLOTS = {R.id.icl1, R.id.icl2, R.id.icl3, R.id.icl4};
	private static final String ADDRESS = "00:11:22:33:44:55";

	/** Every value written to the controller's write characteristic, in order. */
	private final List<byte[]> written = new ArrayList<>();
	/**
	 * Set by advertiseController, which must run before gatt() reads it.
	 */
	private BluetoothDevice controller;

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
	}

	private static Fragment top(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	/** Taps a view of the top screen, or of the action bar. */
	private static void click(MainActivity a, int id) {
		View view = top(a).getView().findViewById(id);
		(view != null ? view : a.findViewById(id)).performClick();
		HostSetup.idle();
	}

	private static void pressBack(MainActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		HostSetup.idle();
	}

	private static String voiceState(MainActivity a) {
		return ((TextView) top(a).getView().findViewById(R.id.tvVoiceState)).getText().toString();
	}

	private static BluetoothLeScanner scanner() {
		return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
	}

	/** A new 4-wheel car's settings, opened with the action bar's settings button. */
	private static MainActivity settingsOfNewFourWheelCar() throws Exception {
		MainActivity a = HostSetup.startOffline();
		click(a, R.id.btnWheel4);
		click(a, R.id.btnSetting);
		assertTrue(top(a) instanceof SettingFragment);
		return a;
	}

	/** Enters the four sensor IDs on the sensor setting screen, saves it, and goes back to settings. */
	private static void enterSensors(MainActivity a) {
		click(a, R.id.btnSensorSetting);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		HostSetup.idle();
		for (int i = 0; i < SLOTS.length; i++) {
			click(a, SLOTS[i]);
			AlertDialog enter = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) enter.findViewById(R.id.etTireId)).setText(SENSORS[i]);
			enter.getButton(Dialog.BUTTON_POSITIVE).performClick();
			HostSetup.idle();
		}
		// Back saves the sensor screen, then ivHome returns to the settings menu.
		pressBack(a);
		click(a, R.id.ivHome);
		assertTrue(top(a) instanceof SettingFragment);
	}

	/** The controller advertises the sensor service; the scan will find it. */
	private void advertiseController() {
		controller = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		byte[] uuid16 = {3, 0x03, 0x01, (byte) 0xED}; // complete list of 16-bit service UUIDs: ed01
		// -50 is the RSSI and 0 the timestamp of the fake result.
		shadowOf(scanner()).addScanResult(new ScanResult(controller, ScanRecord.parseFromBytes(uuid16), -50, 0));
	}

	private BluetoothGatt gatt() {
		// The first GATT the app opened to the controller is the one inspected.
		return shadowOf(controller).getBluetoothGatts().get(0);
	}

	private static UUID uuid(String text) {
		return UUID.fromString(text);
	}

	@Test
	public void voiceSettingWritesTheFourPacketsInOrderAndShowsDone() throws Exception {
		MainActivity a = settingsOfNewFourWheelCar();
		enterSensors(a);
		advertiseController();
		click(a, R.id.btnVoiceControllerSetting);
		assertTrue(top(a) instanceof VoiceControllerSettingFragment);
		assertEquals(a.getString(R.string.voice_state_searching), voiceState(a));

		BluetoothGattService service = new BluetoothGattService(uuid(BleUuids.sensorServiceUuid),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid(BleUuids.notifyServiceUuid),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		BluetoothGattDescriptor config = new BluetoothGattDescriptor(uuid(BleUuids.clientConfigUuid), 0);
		notify.addDescriptor(config);
		service.addCharacteristic(notify);
		service.addCharacteristic(new BluetoothGattCharacteristic(uuid(BleUuids.writeServiceUuid),
				BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
			@Override
			public boolean setValue(byte[] value) {
				// A copy is kept, so later changes to the caller's array do not alter what was
				// recorded.
				written.add(value.clone());
				return super.setValue(value);
			}
		});
		// The service is registered before notifyConnection, so it is already there when services
		// are discovered after connecting.
		shadowOf(gatt()).addDiscoverableService(service);
		shadowOf(gatt()).notifyConnection(ADDRESS);
		HostSetup.idle();

		// Notifications must have been switched on through the notify characteristic's client
		// config descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
		// The expected packets are built from the very car the fragment was opened with, so both
		// sides use the same data.
		CarElementDO car = (CarElementDO) top(a).getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
		List<byte[]> packets = new QuadWheelPacketBuilder(car).buildAllPackets();
		// Four sensors must give exactly four writes, in the same order as the built packets.
		assertEquals(4, written.size());
		for (int i = 0; i < 4; i++) {
			byte[] packet = written.get(i);
			assertArrayEquals(packets.get(i), packet);
			assertEquals(String.format("000%s", SENSORS[i]),
					String.format("%02X%02X%02X%02X", packet[2], packet[3], packet[4], packet[5]));
			Crc8 crc = new Crc8();
			// The CRC covers every byte but the last, which holds it; & 0xFF turns the signed byte
			// into 0 to 255 for the comparison.
			crc.update(packet, 0, packet.length - 1);
			assertEquals(crc.getValue(), packet[packet.length - 1] & 0xFF);
		}
		assertEquals(a.getString(R.string.voice_state_done), voiceState(a));
		// Progress counts the packets sent, here 4 of 4.
		assertEquals(4, ((ProgressBar) top(a).getView().findViewById(R.id.pbVoiceProgress)).getProgress());
		// After the last write the connection must be closed.
		assertTrue(shadowOf(gatt()).isClosed());
	}

	@Test
	public void voiceLearningButtonOpensTheVoiceScreenWithItsNote() throws Exception {
		MainActivity a = settingsOfNewFourWheelCar();
		Object car = top(a).getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
		click(a, R.id.btnVoiceControllerSettingLearning);

		Dialog note = ShadowDialog.getLatestDialog();
		assertTrue(note.isShowing());
		assertTrue(HostSetup.texts(note.getWindow().getDecorView())
				.contains(a.getString(R.string.setting_voice_controller_setting_learning)));
		assertTrue(top(a) instanceof VoiceControllerSettingFragment);
		// assertSame requires the voice screen to get the very same car object the settings screen
		// held.
		assertSame(car, top(a).getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO"));
		assertEquals(a.getString(R.string.voice_state_searching), voiceState(a));
	}

	@Test
	public void savingSettingsOrLeavingTheVoiceScreenClosesTheConnection() throws Exception {
		MainActivity a = settingsOfNewFourWheelCar();
		// a transfer still searching when the settings screen is saved
		a.getBleManager().sendPackets(Collections.singletonList(new byte[] {0x55}), null);
		assertEquals(1, shadowOf(scanner()).getScanCallbacks().size());
		pressBack(a);
		// Saving the settings must stop the search and remove the callback.
		assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());

		advertiseController();
		click(a, R.id.btnVoiceControllerSetting);
		shadowOf(gatt()).notifyConnection(ADDRESS); // connected, nothing discovered yet
		HostSetup.idle();
		// Connected with no services discovered, the screen shows sending; leaving it now must
		// close and disconnect the GATT.
		assertEquals(a.getString(R.string.voice_state_sending), voiceState(a));
		pressBack(a);
		assertTrue(top(a) instanceof SettingFragment);
		assertTrue(shadowOf(gatt()).isClosed());
		assertFalse(shadowOf(gatt()).isConnected());
	}
}
