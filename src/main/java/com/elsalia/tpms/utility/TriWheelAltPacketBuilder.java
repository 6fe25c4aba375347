/*
 * Builds one CRC-terminated packet per tire of a three-wheel layout with one front and two rear
 * tires, plus spoken alarm text for one of them. buildAllPackets hands each entry of the shared
 * carElement's TireList to buildTirePacket. That method maps position 1 to the front code with
 * front thresholds, and positions 2 and 3 to left and right rear codes with rear thresholds. It
 * hex-encodes these with the serial and appends a CRC8 byte, and the string is then decoded to
 * bytes. describeAlarm names the same three positions.
 */
package com.elsalia.tpms.utility;

import android.content.Context;

import com.elsalia.tpms.app.GlobalParams;
import com.elsalia.tpms.app.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class TriWheelAltPacketBuilder {
    public final String messageTemplate = "55{0}{1}{2}{3}{4}{5}"; // 55 + location + serial + max pressure + min pressure + temperature + unit, followed by CRC8
    /**
     * Holds the caller's object, not a copy, and is read afresh on each buildAllPackets call.
     */
    public WebServiceDO.CarElementDO carElement;

    /**
     * 傳入一個有資料的結構
     * @param carElement Vehicle tire data
     */
    public TriWheelAltPacketBuilder(WebServiceDO.CarElementDO carElement){
        this.carElement = carElement;
    }

    /**
     * Build data packets for all tires
     * @return tire data packet list
     */
    public List<byte[]> buildAllPackets(){
        // Packets follow TireList order; an empty list gives an empty result, and a null list
        // throws NullPointerException.
        List<byte[]> packets = new ArrayList<byte[]>();
        for (WebServiceDO.TireElementDO tireElement : this.carElement.TireList) {
            packets.add( new HexCodec().toBytes( this.buildTirePacket(tireElement) ) );
        }

        return packets;
    }

    /**
     * Build tire packet
     *
     * @param tire tire element
     * @return tire data packet
     */
    private String buildTirePacket(WebServiceDO.TireElementDO tire){
        HexCodec hcodec = new HexCodec();
        String location = "";
        int maxPressure = 0;
        int minPressure = 0;
        int temperature = 0;

        // Only position 1 uses front thresholds. Any position outside 1 to 3 leaves location empty
        // and the values at 0, so the packet lacks its location byte and sends temperature 0 + 40,
        // hex "28".
        switch (tire.Location) {
            case 1:
                /*  1 = 前輪 */
                location    = "10";
                maxPressure = (int) this.carElement.FrontTireMaxPressure;
                minPressure = (int) this.carElement.FrontTireMinPressure;
                temperature = (int) this.carElement.FrontTemperature;
                break;

            case 2:
                /*  2 = 左後輪 */
                location    = "60";
                maxPressure = (int) this.carElement.RearTireMaxPressure;
                minPressure = (int) this.carElement.RearTireMinPressure;
                temperature = (int) this.carElement.RearTemperature;
                break;

            case 3:
                /*  3 = 右後輪 */
                location    = "40";
                maxPressure = (int) this.carElement.RearTireMaxPressure;
                minPressure = (int) this.carElement.RearTireMinPressure;
                temperature = (int) this.carElement.RearTemperature;
                break;
        }

        // SerialNumber is inserted as text and must already be hex digits for toBytes to decode
        // the packet.
        String serial = hcodec.padTo(tire.SerialNumber, 8);

        // Pressure thresholds are sent in steps of 2.5
        maxPressure = (int) (maxPressure / 2.5f);

        // Worked example: a threshold of 175 becomes 175 / 2.5 = 70, hex "46"; 177 gives 70.8,
        // truncated to 70.
        minPressure = (int) (minPressure / 2.5f);

        String maxPressureHex = hcodec.padTo( Integer.toHexString(maxPressure), 4);
        // With the offset below, -40 maps to 0 and 60 maps to 100, hex "64".
        String minPressureHex = hcodec.padTo( Integer.toHexString(minPressure), 4);
        // Add 40 for temperature
        String temperatureHex = hcodec.padTo(Integer.toHexString( (temperature + 40) ), 2);

        int TirePressureUnit = 8;
        // Unit code: 1 gives 2, 3 gives 4, 4 gives 8, and any other value, including 2 and 0,
        // gives 1. The default case always replaces the initial 8.
        switch (this.carElement.TirePressureUnit){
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

        String tireUnit = hcodec.padTo( Integer.toHexString(TirePressureUnit), 2);

        // MessageFormat places the String arguments as they are; with every field at its padded
        // width, the raw packet is 24 hex digits, 12 bytes.
        String rawDataPacket = MessageFormat.format(this.messageTemplate, location,
                serial, maxPressureHex, minPressureHex, temperatureHex, tireUnit);

        Crc8 crc8 = new Crc8();
        // The CRC is computed over the decoded bytes of the whole raw packet, including the 55
        // header byte.
        crc8.updateBytes( hcodec.toBytes(rawDataPacket) );

        long crc = crc8.getValue();
        String checksum = hcodec.toHex( crc );
        // Two hex digits make the checksum a single trailing byte.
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

        // A number outside 1 to 3 leaves res empty, so the spoken text starts with the wheel
        // pattern.
        switch (number) {
            case 1:
                res += context.getString(R.string.wheel_3_2_front_wheel);
                break;

            case 2:
                res += context.getString(R.string.wheel_3_2_left_rear_wheel);
                break;

            case 3:
                res += context.getString(R.string.wheel_3_2_right_rear_wheel);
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
