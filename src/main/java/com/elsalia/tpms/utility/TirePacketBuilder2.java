/*
 * Builds one configuration packet per tire of a car element and also composes localized alarm
 * text. For each tire, buildTirePacket reads the front or rear limits from the shared carElement
 * and converts them to fixed-width hex fields. It fills messageTemplate with these fields and
 * appends a CRC-8 over the message bytes. buildAllPackets turns each hex string into bytes, in
 * TireList order. describeAlarm is independent of the packet code and joins string resources for
 * wheel position and error kind.
 */
package com.elsalia.tpms.utility;

import android.content.Context;

import com.elsalia.tpms.app.GlobalParams;
import com.elsalia.tpms.app.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class TirePacketBuilder2 {
	/**
	 * The fixed leading 55 is followed by position, serial number, max pressure, min pressure,
	 * temperature and unit, each padded to the width passed to padTo.
	 */
	public final String messageTemplate = "55{0}{1}{2}{3}{4}{5}";

	public TirePacketBuilder2(WebServiceDO.CarElementDO carElement) {
		this.carElement = carElement;
	}
	
	/**
	 * Every packet build reads this field, so it must be set before buildAllPackets is called.
	 */
	public WebServiceDO.CarElementDO carElement;
	
	private String buildTirePacket(WebServiceDO.TireElementDO tire) {
		String position = "";
		int maxPressure, minPressure;
		float temp;
		
		
		HexCodec codec = new HexCodec();
		
		// Locations 1 and 2 use the front limits, 3 to 6 the rear limits
		switch (tire.Location) {
		case 1:
			position = "00";
			maxPressure = (int) carElement.FrontTireMaxPressure;
			minPressure = (int) carElement.FrontTireMinPressure;
			temp = carElement.FrontTemperature;
			break;
		case 2:
			position = "20";
			maxPressure = (int) carElement.FrontTireMaxPressure;
			minPressure = (int) carElement.FrontTireMinPressure;
			temp = carElement.FrontTemperature;
			break;
		case 3:
			position = "61";
			maxPressure = (int) carElement.RearTireMaxPressure;
			minPressure = (int) carElement.RearTireMinPressure;
			temp = carElement.RearTemperature;
			break;
		case 4:
			position = "41";
			maxPressure = (int) carElement.RearTireMaxPressure;
			minPressure = (int) carElement.RearTireMinPressure;
			temp = carElement.RearTemperature;
			break;
		case 5:
			position = "62";
			maxPressure = (int) carElement.RearTireMaxPressure;
			minPressure = (int) carElement.RearTireMinPressure;
			temp = carElement.RearTemperature;
			break;
		case 6:
			position = "42";
			maxPressure = (int) carElement.RearTireMaxPressure;
			minPressure = (int) carElement.RearTireMinPressure;
			temp = carElement.RearTemperature;
			break;
		// An unknown location leaves position empty and the limits zero, so the packet is shorter
		// by the two position characters.
		default:
			maxPressure = 0;
			minPressure = 0;
			temp = 0;
		}
		
		int unit;
		
		// Pressure unit code written into the packet
		switch (carElement.TirePressureUnit) {
		case 1:
			unit = 2;
			break;
		case 3:
			unit = 4;
			break;
		case 4:
			unit = 8;
			break;
		default:
			unit = 1;
		}
		
		String serialNumber = codec.padTo(tire.SerialNumber, 8);
		// Pressures are sent in steps of 2.5 with the fraction truncated, so 250 becomes 100, hex
		// "64", and 252 also becomes 100.
		String pressureMax = codec.padTo(Integer.toHexString((int) (maxPressure / 2.5f)), 4);
		String pressureMin = codec.padTo(Integer.toHexString((int) (minPressure / 2.5f)), 4);
		// Temperature is sent with an offset of 40
		String tempString = codec.padTo(Integer.toHexString((int) temp + 40), 2);
		String unitString = codec.padTo(Integer.toHexString(unit), 2);
		String message = MessageFormat.format(messageTemplate, position, serialNumber, pressureMax, pressureMin, tempString, unitString);
		
		Crc8 crc8 = new Crc8();

		// The CRC covers only the message as built so far, before the CRC itself is appended.
		byte[] data = codec.toBytes(message);
		crc8.updateBytes(data);
		
		// The two-character CRC hex is appended last, so the sent packet is the message plus one
		// checksum byte.
		String crc8Value = codec.padTo(codec.toHex(crc8.getValue()), 2);
		
		message += crc8Value;
		
		return message;
	}
	
	public String describeAlarm(Context context, int tirePosition, GlobalParams.ErrorType error) {
		String message = "";
		
		// Positions 3 to 6 also append a wheel number, 1 or 2. Positions 1 and 2 append none, and
		// unknown positions add no wheel text at all.
		switch (tirePosition) {
		case 1:
			message += context.getString(R.string.wheel_6_left_front_wheel);
			break;
		case 2:
			message += context.getString(R.string.wheel_6_right_front_wheel);
			break;
		case 3:
			message += context.getString(R.string.wheel_6_left_rear_wheel);
			message += context.getString(R.string.wheel_6_no);
			message += String.valueOf(1);
			message += context.getString(R.string.wheel_6_unit);
			break;
		case 4:
			message += context.getString(R.string.wheel_6_right_rear_wheel);
			message += context.getString(R.string.wheel_6_no);
			message += String.valueOf(1);
			message += context.getString(R.string.wheel_6_unit);
			break;
		case 5:
			message += context.getString(R.string.wheel_6_left_rear_wheel);
			message += context.getString(R.string.wheel_6_no);
			message += String.valueOf(2);
			message += context.getString(R.string.wheel_6_unit);
			break;
		case 6:
			message += context.getString(R.string.wheel_6_right_rear_wheel);
			message += context.getString(R.string.wheel_6_no);
			message += String.valueOf(2);
			message += context.getString(R.string.wheel_6_unit);
			break;
		default:
		}
		
		message += context.getString(R.string.voice_pattern_wheel);
		
		// An error type not listed here adds nothing between the wheel pattern and the error
		// suffix.
		switch (error) {
		case PREASURE_ERROR:
			message += context.getString(R.string.voice_pattern_preasure);
			break;
		case TEMPATURE_ERROR:
			message += context.getString(R.string.voice_pattern_tempature);
			break;
		case BATTERY_ERROR:
			message += context.getString(R.string.voice_pattern_battery);
			break;
		case DECOMPRESSION_ERROR :
			message += context.getString(R.string.voice_pattern_decompression);
		}
		
		message += context.getString(R.string.voice_pattern_error);
		
		return message;
	}
	
	public List<byte[]> buildAllPackets() {
		List<byte[]> packets = new ArrayList<byte[]>();
		HexCodec codec = new HexCodec();
		
		// Packets are added in TireList order, one per tire, including tires whose location fell
		// to the default case.
		for (WebServiceDO.TireElementDO tire : carElement.TireList) {
			String hex = buildTirePacket(tire);
			byte[] data = codec.toBytes(hex);
			
			packets.add(data);
		}
		
		return packets;
	}
}
