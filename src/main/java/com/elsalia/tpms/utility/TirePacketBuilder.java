/*
 * Turns a car's tire settings into hex packets and builds spoken alarm text. buildAllPackets walks
 * TireList, and buildTirePacket fills a fixed template with position, sensor id, pressure limits,
 * temperature and unit. It then appends a CRC8 over those bytes, and the hex is turned into bytes.
 */
package com.elsalia.tpms.utility;

import android.content.Context;

import com.elsalia.tpms.app.GlobalParams;
import com.elsalia.tpms.app.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class TirePacketBuilder {

	public WebServiceDO.CarElementDO carElement;
	/**
	 * Field widths in hex digits: position 2, id 8, upper and lower limits 4 each, temperature 2,
	 * unit status 2; the CRC8 adds 2 more.
	 */
	public final String packetTemplate = "55{0}{1}{2}{3}{4}{5}";

	public TirePacketBuilder(WebServiceDO.CarElementDO carElement) {
		this.carElement = carElement;
	}

	private String buildTirePacket(WebServiceDO.TireElementDO tire) {

		HexCodec codec = new HexCodec();
		String position = "";
		int pressureMax = 0;
		int pressureMin = 0;
		int temperature = 0;

		// Location 1 takes the front limits and 2 the rear; any other value leaves position empty
		// and all three numbers 0.
		switch (tire.Location) {
			case 1:
				position = "10";
				pressureMax = (int) carElement.FrontTireMaxPressure;
				pressureMin = (int) carElement.FrontTireMinPressure;
				temperature = (int) carElement.FrontTemperature;
				break;
			case 2:
				position = "50";
				pressureMax = (int) carElement.RearTireMaxPressure;
				pressureMin = (int) carElement.RearTireMinPressure;
				temperature = (int) carElement.RearTemperature;
				break;
		}

		// 將數值作單位轉換及十六進位轉換
		String id = codec.padTo(tire.SerialNumber, 8);
		// Limits are divided by 2.5 before hex: a max of 250 gives 100, hex "64", padded to 4
		// characters.
		String upper = codec.padTo(Integer.toHexString((int) (pressureMax / 2.5f)), 4);
		String lower = codec.padTo(Integer.toHexString((int) (pressureMin / 2.5f)), 4);
		// Temperature is offset by 40: 25 becomes 65, hex "41".
		String temp = codec.padTo(Integer.toHexString(temperature + 40), 2);
		int unit = 8;
		// Maps the unit code to a status value: 1→2, 2→1, 3→4, 4→8, anything else 1.
		switch (carElement.TirePressureUnit) {
			case 1:
				unit = 2;
				break;
			case 2:
				unit = 1;
				break;
			case 3:
				unit = 4;
				break;
			case 4:
				unit = 8;
				break;
			default:
				unit = 1;
				break;
		}
		String status = codec.padTo(Integer.toHexString(unit), 2);

		//產生十六進位的Packet字串
		String result = MessageFormat.format(packetTemplate, position, id, upper, lower, temp, status);

		//將Packet字串轉換成Byte陣列來計算CRC8碼
		Crc8 crc8 = new Crc8();
		crc8.updateBytes(codec.toBytes(result));

		//將CRC8碼轉換成16進位制, 並將此CRC8碼加到Packet字串後面
		String crc8Hex = codec.padTo(codec.toHex(crc8.getValue()), 2);

		return result + crc8Hex;
	}

	/**
	 * Concatenates the wheel name (nothing when wheelNum is not 1 or 2), the wheel pattern, the
	 * error kind and the error suffix, all from string resources.
	 */
	public String describeAlarm(Context context, int wheelNum, GlobalParams.ErrorType errorType) {
		String pattern = "";
		//輪圈語系
		switch(wheelNum) {
			case 1:
				pattern += context.getString(R.string.wheel_2_front_wheel);
				break;
			case 2:
				pattern += context.getString(R.string.wheel_2_rear_wheel);
				break;
		}
		//錯誤語系
		pattern += context.getString(R.string.voice_pattern_wheel);
		switch(errorType) {
			case DECOMPRESSION_ERROR:
				pattern += context.getString(R.string.voice_pattern_decompression);
				break;
			case PREASURE_ERROR:
				pattern += context.getString(R.string.voice_pattern_preasure);
				break;
			case TEMPATURE_ERROR:
				pattern += context.getString(R.string.voice_pattern_tempature);
				break;
			case BATTERY_ERROR:
				pattern += context.getString(R.string.voice_pattern_battery);
				break;
		}
		pattern += context.getString(R.string.voice_pattern_error);
		return pattern;
	}

	public List<byte[]> buildAllPackets() {
		List<byte[]> tirePackets = new ArrayList<byte[]>();
		HexCodec codec;
		//建立所有胎位的TirePacket
		for(WebServiceDO.TireElementDO tire : carElement.TireList) {
			codec = new HexCodec();
			tirePackets.add(codec.toBytes(buildTirePacket(tire)));
		}

		return tirePackets;
	}
}
