/*
 * Builds one CRC-terminated packet per tire of a three-wheel layout with two front tires and one
 * rear tire, plus spoken alarm text for one of them. buildAllPackets passes each entry of the
 * shared carElement's TireList to buildTirePacket. That method maps positions 1 and 2 to left and
 * right front codes with front thresholds, and position 3 to the rear code with rear thresholds.
 * It hex-encodes these with the serial and appends a CRC8 byte, and the string is then decoded to
 * bytes. describeAlarm names the same three positions.
 */
package com.elsalia.tpms.utility;

import android.content.Context;

import com.elsalia.tpms.app.GlobalParams;
import com.elsalia.tpms.app.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class TriWheelPacketBuilder {
    public final String messageTemplate = "55{0}{1}{2}{3}{4}{5}"; // 55 + location + serial + max pressure + min pressure + temperature + unit, followed by CRC8
    /**
     * Holds the caller's object, not a copy, and is read on every build call.
     */
    public WebServiceDO.CarElementDO carElement;

    /**
     * 傳入一個有資料的結構
     *
     * @param carElement Vehicle tire data
     */
    public TriWheelPacketBuilder(WebServiceDO.CarElementDO carElement) {
        this.carElement = carElement;
    }

    /**
     * Build data packets for all tires
     *
     * @return tire data package list
     */
    public List<byte[]> buildAllPackets() {
        // One packet per TireList entry in list order; an empty list gives an empty result, and a
        // null list throws NullPointerException.
        List<byte[]> packets = new ArrayList<byte[]>();
        for (WebServiceDO.TireElementDO tireElement : this.carElement.TireList) {
            packets.add(new HexCodec().toBytes(this.buildTirePacket(tireElement)));
        }

        return packets;
    }

    /**
     * Build tire packet
     */
    private String buildTirePacket(WebServiceDO.TireElementDO tire) {
        HexCodec hcodec = new HexCodec();
        String location = "";
        int maxPressure = 0;
        int minPressure = 0;
        int temperature = 0;

        // Any position outside 1 to 3 leaves location empty and the values at 0, so the packet has
        // no location byte and sends temperature 0 + 40, hex "28".
        switch (tire.Location) {
            case 1:
                /* 左前方 */
                location = "00";
                maxPressure = (int) this.carElement.FrontTireMaxPressure;
                minPressure = (int) this.carElement.FrontTireMinPressure;
                temperature = (int) this.carElement.FrontTemperature;
                break;

            case 2:
                /* 右前方 */
                location = "20";
                maxPressure = (int) this.carElement.FrontTireMaxPressure;
                minPressure = (int) this.carElement.FrontTireMinPressure;
                temperature = (int) this.carElement.FrontTemperature;
                break;

            case 3:
                /* 後方 */
                location = "50";
                maxPressure = (int) this.carElement.RearTireMaxPressure;
                minPressure = (int) this.carElement.RearTireMinPressure;
                temperature = (int) this.carElement.RearTemperature;
                break;
        }

        // SerialNumber is used as text and must already be hex digits for toBytes to decode the
        // packet.
        String serial = hcodec.padTo(tire.SerialNumber, 8);

        // Pressure thresholds are sent in steps of 2.5
        maxPressure = (int) (maxPressure / 2.5f);

        // Worked example: a threshold of 200 becomes 200 / 2.5 = 80, hex "50"; 201 gives 80.4,
        // truncated to 80.
        minPressure = (int) (minPressure / 2.5f);

        String maxPressureHex = hcodec.padTo(Integer.toHexString(maxPressure), 4);
        // With the offset below, 30 degrees becomes 70, hex "46".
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

        // MessageFormat inserts the String arguments unchanged; at full padded widths, the raw
        // packet is 24 hex digits, 12 bytes.
        String rawDataPacket = MessageFormat.format(this.messageTemplate, location,
                serial, maxPressureHex, minPressureHex, temperatureHex, tireUnit);

        Crc8 crc8 = new Crc8();
        // The CRC covers the decoded bytes of the complete raw packet, including the leading 55
        // byte.
        crc8.updateBytes(hcodec.toBytes(rawDataPacket));

        long crc = crc8.getValue();
        String checksum = hcodec.toHex(crc);
        // Padding to two digits keeps the checksum one trailing byte.
        checksum = hcodec.padTo(checksum, 2);
        rawDataPacket += checksum;
        return rawDataPacket;
    }

    /**
     * Generate alarm message for voice broadcast
     *
     * @param number    Sensor label no.
     * @param errorType error type
     * @return alarm message
     */
    public String describeAlarm(Context context, int number, GlobalParams.ErrorType errorType) {
        String res = "";

        // A number outside 1 to 3 leaves res empty, so the text begins with the wheel pattern.
        switch (number) {
            case 1:
                res += context.getString(R.string.wheel_3_1_left_front_wheel);
                break;

            case 2:
                res += context.getString(R.string.wheel_3_1_right_front_wheel);
                break;

            case 3:
                res += context.getString(R.string.wheel_3_1_rear_wheel);
                break;

            default:
                break;
        }

        String description = res + context.getString(R.string.voice_pattern_wheel);

        // An unlisted errorType adds no specific text, but the generic error suffix is still
        // appended.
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
