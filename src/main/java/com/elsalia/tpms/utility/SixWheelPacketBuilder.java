/*
 * Builds one CRC-terminated packet per tire of a six-wheel layout, plus spoken alarm text naming
 * one of those wheels. buildAllPackets passes each entry of the shared carElement's TireList to
 * buildTirePacket. That method maps positions 1 to 6 to fixed location codes, using front
 * thresholds for 1 and 2 and rear thresholds for 3 to 6. It hex-encodes them with the serial and
 * appends a CRC8 byte, and the string is then decoded to bytes. Positions 3 and 4 share the left
 * rear name and 5 and 6 the right rear name in describeAlarm, told apart by an inner number.
 */
package com.elsalia.tpms.utility;

import android.content.Context;

import com.elsalia.tpms.app.GlobalParams;
import com.elsalia.tpms.app.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class SixWheelPacketBuilder {
    public final String messageTemplate = "55{0}{1}{2}{3}{4}{5}"; // 55 + location + serial + max pressure + min pressure + temperature + unit, followed by CRC8
    /**
     * Holds the caller's object, not a copy; every build call reads its current thresholds, unit
     * and TireList.
     */
    public WebServiceDO.CarElementDO carElement;

    /**
     * 傳入一個有資料的結構
     * @param carElement Vehicle tire data
     */
    public SixWheelPacketBuilder(WebServiceDO.CarElementDO carElement){
        this.carElement = carElement;
    }

    /**
     * Build data packets for all tires
     * @return tire data packet list
     */
    public List<byte[]> buildAllPackets() {
        // One packet per TireList entry, in list order; an empty list returns an empty list, and a
        // null list throws NullPointerException.
        List<byte[]> packets = new ArrayList<byte[]>();
        for (WebServiceDO.TireElementDO tireElement: this.carElement.TireList) {
            packets.add(new HexCodec().toBytes(this.buildTirePacket(tireElement)));
        }

        return packets;
    }

    /**
     * Build tire data packet
     * @param tire tire element
     * @return tire data packet
     */
    private String buildTirePacket(WebServiceDO.TireElementDO tire) {
        HexCodec hcodec = new HexCodec();
        String location = "";
        int maxPressure = 0;
        int minPressure = 0;
        int temperature = 0;

        // Positions 1 and 2 use the front thresholds; positions 3 to 6 all share the rear
        // thresholds and temperature.
        switch (tire.Location) {
            case 1:
                /*  1 = 左前輪 */
                location    = "00";
                maxPressure = (int) this.carElement.FrontTireMaxPressure;
                minPressure = (int) this.carElement.FrontTireMinPressure;
                temperature = (int) this.carElement.FrontTemperature;
                break;

            case 2:
                /*  2 = 右前輪 */
                location    = "20";
                maxPressure = (int) this.carElement.FrontTireMaxPressure;
                minPressure = (int) this.carElement.FrontTireMinPressure;
                temperature = (int) this.carElement.FrontTemperature;
                break;

            case 3:
                /*  3 = 左後輪 */
                location    = "61";
                maxPressure = (int) this.carElement.RearTireMaxPressure;
                minPressure = (int) this.carElement.RearTireMinPressure;
                temperature = (int) this.carElement.RearTemperature;
                break;

            case 4:
            	/* 4 = 左後輪 */
            	location    = "62";
            	maxPressure = (int) this.carElement.RearTireMaxPressure;
            	minPressure = (int) this.carElement.RearTireMinPressure;
            	temperature = (int) this.carElement.RearTemperature;
            	break;

            case 5:
                /* 5 = 右後輪 */

                location    = "42";
                maxPressure = (int) this.carElement.RearTireMaxPressure;
                minPressure = (int) this.carElement.RearTireMinPressure;
                temperature = (int) this.carElement.RearTemperature;
                break;

            case 6:
                /* 6 = 右後輪 */

            	location    = "41";
                maxPressure = (int) this.carElement.RearTireMaxPressure;
                minPressure = (int) this.carElement.RearTireMinPressure;
                temperature = (int) this.carElement.RearTemperature;
                break;
			// Any position outside 1 to 6 leaves location empty and all values 0, so the packet
			// lacks its location byte and its temperature field is 0 + 40 = 40, hex "28".
			default:
				break;
        }

        // SerialNumber is used as text, so it must already be hex digits for toBytes to decode the
        // packet.
        String serial = hcodec.padTo(tire.SerialNumber, 8);

        // Pressure thresholds are sent in steps of 2.5
        maxPressure = (int) (maxPressure / 2.5f);

        // Worked example: a threshold of 300 becomes 300 / 2.5 = 120, hex "78"; 302 gives 120.8,
        // truncated to the same 120.
        minPressure = (int) (minPressure / 2.5f);

        String maxPressureHex = hcodec.padTo(Integer.toHexString(maxPressure), 4);
        // With the offset below, a temperature of 25 becomes 65, hex "41".
        String minPressureHex = hcodec.padTo(Integer.toHexString(minPressure), 4);
        // Add 40 for temperature
        String temperatureHex = hcodec.padTo(Integer.toHexString((temperature + 40)), 2);

        int TirePressureUnit = 8;
        // Unit code: 1 gives 2, 3 gives 4, 4 gives 8, and anything else, including 2 and 0, gives
        // 1. The default case always replaces the initial 8.
        switch (this.carElement.TirePressureUnit) {
            case 1:
                TirePressureUnit = 2;
                break;

            case 3:
                TirePressureUnit = 4;
                break;

            case 4:
                TirePressureUnit = 8;
                break;

            default:
                TirePressureUnit = 1;
                break;
        }

        String tireUnit = hcodec.padTo(Integer.toHexString(TirePressureUnit), 2);

        // MessageFormat inserts the String arguments verbatim; with fields at their padded widths,
        // the raw packet is 24 hex digits, 12 bytes.
        String rawDataPacket = MessageFormat.format(this.messageTemplate, location,
                serial, maxPressureHex, minPressureHex, temperatureHex, tireUnit);

        Crc8 crc8 = new Crc8();
        // The CRC covers the decoded bytes of the entire raw packet, including the 55 header.
        crc8.updateBytes(hcodec.toBytes(rawDataPacket));

        long crc = crc8.getValue();
        String checksum = hcodec.toHex(crc);
        // Padding to two digits keeps the checksum a single trailing byte.
        checksum = hcodec.padTo(checksum, 2);
        rawDataPacket += checksum;
        return rawDataPacket;
    }

    /**
     * Generate alarm message for voice broadcast
     *
     * @param number    Sensor label no.
     * @param errorType error type
     * @return  alarm message
     */
    public String describeAlarm(Context context, int number, GlobalParams.ErrorType errorType) {
    	String res = "";

        // A number outside 1 to 6 leaves res empty, so the text starts with the wheel pattern.
        switch (number) {
            case 1:
            	res += context.getString(R.string.wheel_6_left_front_wheel);
                break;

            case 2:
                res += context.getString(R.string.wheel_6_right_front_wheel);
                break;

            case 3:
                // Positions 3 and 4 are numbered 1 and 2 on the left, while positions 5 and 6
                // below are numbered 2 and 1 on the right, so right-side numbering runs opposite
                // to position order.
                res += context.getString(R.string.wheel_6_left_rear_wheel) + context.getString(R.string.wheel_6_no) + String.valueOf(1) + context.getString(R.string.wheel_6_unit);
                break;

            case 4:
                res += context.getString(R.string.wheel_6_left_rear_wheel) + context.getString(R.string.wheel_6_no) + String.valueOf(2) + context.getString(R.string.wheel_6_unit);
                break;

            case 5:
                res += context.getString(R.string.wheel_6_right_rear_wheel) + context.getString(R.string.wheel_6_no) + String.valueOf(2) + context.getString(R.string.wheel_6_unit);
                break;

            case 6:
                res += context.getString(R.string.wheel_6_right_rear_wheel) + context.getString(R.string.wheel_6_no) + String.valueOf(1) + context.getString(R.string.wheel_6_unit);
                break;

            default:
                break;
        }

        String description = res + context.getString(R.string.voice_pattern_wheel);

        // An unlisted errorType adds nothing here, but the generic error suffix is still appended.
        switch (errorType) {
            case BATTERY_ERROR:
                description = description + context.getString(R.string.voice_pattern_battery);
                break;

            case TEMPATURE_ERROR:
            	description = description + context.getString(R.string.voice_pattern_tempature);
                break;

            case PREASURE_ERROR:
            	description = description + context.getString(R.string.voice_pattern_preasure);
                break;

            case DECOMPRESSION_ERROR:
            	description = description + context.getString(R.string.voice_pattern_decompression);
                break;

            default:
                break;
        }

        description = description + context.getString(R.string.voice_pattern_error);

        return description;
    }
}
