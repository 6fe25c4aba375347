/*
 * Turns one vehicle's tire settings into checksummed binary packets, one per tire, and builds the
 * spoken alarm text for a numbered wheel. buildAllPackets walks the vehicle's tire list and hands
 * each tire to buildTirePacket. That method assembles a hex string from the tire's location and
 * serial plus the front or rear thresholds held on the shared carElement, appends a CRC8 byte, and
 * the string is then converted to bytes. Location codes are derived arithmetically from the
 * position number, so any position is accepted. describeAlarm does not touch the packet path and
 * needs only an Android Context for string resources.
 */
package com.elsalia.tpms.utility;

import android.content.Context;

import com.elsalia.tpms.app.GlobalParams;
import com.elsalia.tpms.app.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class HexLocationPacketBuilder {
    public final String messageTemplate = "55{0}{1}{2}{3}{4}{5}"; // 55 + location + serial + max pressure + min pressure + temperature + unit, followed by CRC8
    /**
     * Holds the caller's object, not a copy, and is read on every build call, so changes made to
     * it after construction show up in later packets.
     */
    public WebServiceDO.CarElementDO carElement;

    /**
     * Creates a packet builder for the given vehicle.
     *
     * @param carElement vehicle tire data
     */
    public HexLocationPacketBuilder(WebServiceDO.CarElementDO carElement) {
        this.carElement = carElement;
    }

    /**
     * Build data packets for all tires
     *
     * @return tire data packet list
     */
    public List<byte[]> buildAllPackets() {
        // Packets come out in TireList order; an empty list gives an empty result, and a null list
        // throws NullPointerException.
        List<byte[]> packets = new ArrayList<byte[]>();

        for (WebServiceDO.TireElementDO tireElement: this.carElement.TireList) {
            packets.add(new HexCodec().toBytes(this.buildTirePacket(tireElement)));
        }

        return packets;
    }

    /**
     * Build tire data packet
     *
     * @param tire tire element
     * @return tire data packet
     */
    private String buildTirePacket(WebServiceDO.TireElementDO tire) {
        HexCodec hcodec = new HexCodec();
        String location = "";
        int maxPressure = 0;
        int minPressure = 0;
        int temperature = 0;

        // Positions 1 and 2 take the front thresholds; every other position takes the rear ones.
        switch (tire.Location) {
        case 1:
            // This literal matches the default formula: 1 + 0x80 = 0x81.
            location = "81";
            maxPressure = (int) this.carElement.FrontTireMaxPressure;
            minPressure = (int) this.carElement.FrontTireMinPressure;
            temperature = (int) this.carElement.FrontTemperature;
            break;

        case 2:
            location = "82";
            maxPressure = (int) this.carElement.FrontTireMaxPressure;
            minPressure = (int) this.carElement.FrontTireMinPressure;
            temperature = (int) this.carElement.FrontTemperature;
            break;

        // Worked example: Location 3 gives 3 + 0x80 = 131, written as "83".
        default:
            // Location code is 0x80 plus the tire location, in hex
            location = Integer.toString((tire.Location + 0x80), 16);
            maxPressure = (int) this.carElement.RearTireMaxPressure;
            minPressure = (int) this.carElement.RearTireMinPressure;
            temperature = (int) this.carElement.RearTemperature;
            break;
        }

        // SerialNumber goes into the packet as text, so it must already be hex digits for toBytes
        // to decode the finished packet.
        String serial = hcodec.padTo(tire.SerialNumber, 8);

        // Pressure thresholds are sent in steps of 2.5
        maxPressure = (int) (maxPressure / 2.5f);

        // Worked example: a threshold of 251.9 is first truncated to 251 by the cast, then 251 /
        // 2.5 = 100.4 is truncated to 100, which is hex "64" before padding to width 4.
        minPressure = (int) (minPressure / 2.5f);

        String maxPressureHex = hcodec.padTo(Integer.toHexString(maxPressure), 4);
        // The temperature below is offset so that -40 maps to 0; for example, 80 becomes 120, hex
        // "78".
        String minPressureHex = hcodec.padTo(Integer.toHexString(minPressure), 4);

        // Add 40 for temperature
        String temperatureHex = hcodec.padTo(Integer.toHexString((temperature + 40)), 2);

        // Unit code from TirePressureUnit: 1 gives 2, 3 gives 4, 4 gives 8, and anything else,
        // including 2 and 0, gives 1. The default case means the initial 8 is always replaced.
        int TirePressureUnit = 8;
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

        // MessageFormat inserts these String arguments as they are, with no number formatting or
        // grouping.
        String rawDataPacket = MessageFormat.format(this.messageTemplate, location, serial,
                maxPressureHex, minPressureHex, temperatureHex, tireUnit);

        // The checksum covers the whole raw packet, including the leading 55 byte, and is computed
        // over its decoded bytes rather than its hex characters.
        Crc8 crc8 = new Crc8();
        crc8.updateBytes(hcodec.toBytes(rawDataPacket));

        long crc = crc8.getValue();
        String checksum = hcodec.toHex(crc);
        // Padding to two hex digits makes the checksum exactly one trailing byte.
        checksum = hcodec.padTo(checksum, 2);

        return rawDataPacket += checksum;
    }

    /**
     * Generate alarm message for voice broadcast
     *
     * @param number    Sensor label no.
     * @param errorType warning type
     * @return alarm message
     */
    public String describeAlarm(Context context, int number, GlobalParams.ErrorType errorType) {
        // number is placed between the two resource strings with no range check, so any integer
        // yields a label.
        String wheelNo = context.getString(R.string.wheel_38_no) + String.valueOf(number) + context.getString(R.string.wheel_38_unit);
        String description = wheelNo + context.getString(R.string.voice_pattern_wheel);

        // An errorType outside these four cases adds no specific text, but the generic error
        // suffix below is still appended.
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
