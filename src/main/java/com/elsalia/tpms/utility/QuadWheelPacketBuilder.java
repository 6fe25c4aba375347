/*
 * Builds one CRC-terminated packet per tire of a four-wheel layout, plus spoken alarm text for one
 * of the four wheels. buildAllPackets feeds each entry of the shared carElement's TireList to
 * buildTirePacket. That method looks up a fixed location code for positions 1 to 4 and picks front
 * thresholds for 1 and 2 and rear thresholds for 3 and 4. It encodes them with the serial into a
 * hex string and appends a CRC8 byte, and the string is then turned into bytes. describeAlarm maps
 * the same position numbers 1 to 4 to wheel names.
 */
package com.elsalia.tpms.utility;

import android.content.Context;

import com.elsalia.tpms.app.GlobalParams;
import com.elsalia.tpms.app.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class QuadWheelPacketBuilder{
    public final String messageTemplate = "55{0}{1}{2}{3}{4}{5}"; // 55 + location + serial + max pressure + min pressure + temperature + unit, followed by CRC8
    /**
     * Holds the caller's object, not a copy; its thresholds, unit and TireList are read anew on
     * every buildAllPackets call.
     */
    public WebServiceDO.CarElementDO carElement;

    /**
     * 傳入一個有資料的結構
     * @param carElement Vehicle tire data
     */
    public QuadWheelPacketBuilder(WebServiceDO.CarElementDO carElement){
        this.carElement = carElement;
    }

    /**
     * Build data packets for all tires
     * @return tire data packet list
     */
    public List<byte[]> buildAllPackets(){
        // Order follows TireList; an empty list yields an empty result and a null list throws
        // NullPointerException.
        List<byte[]> packets = new ArrayList<byte[]>();

        for (WebServiceDO.TireElementDO tireElement : this.carElement.TireList) {
            packets.add( new HexCodec().toBytes( this.buildTirePacket(tireElement) ) );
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

        // Only positions 1 to 4 are handled. Any other value leaves location empty and thresholds
        // and temperature at 0, so the packet lacks its location byte and carries temperature 0 +
        // 40 = 40, hex "28".
        switch(tire.Location) {
            case 1:
                /* 1 = 左前輪 */
                location    = "00";
                maxPressure = (int) this.carElement.FrontTireMaxPressure;
                minPressure = (int) this.carElement.FrontTireMinPressure;
                temperature = (int) this.carElement.FrontTemperature;
                break;

            case 2:
                /* 2 = 右前輪 */
                location    = "20";
                maxPressure = (int) this.carElement.FrontTireMaxPressure;
                minPressure = (int) this.carElement.FrontTireMinPressure;
                temperature = (int) this.carElement.FrontTemperature;
                break;

            case 3:
                /* 3 = 左後輪 */
                location    = "60";
                maxPressure = (int) this.carElement.RearTireMaxPressure;
                minPressure = (int) this.carElement.RearTireMinPressure;
                temperature = (int) this.carElement.RearTemperature;
                break;

            case 4:
                /* 4 = 右後輪 */
                location    = "40";
                maxPressure = (int) this.carElement.RearTireMaxPressure;
                minPressure = (int) this.carElement.RearTireMinPressure;
                temperature = (int) this.carElement.RearTemperature;
                break;
        }

        // SerialNumber is inserted as text, so it must already be hex digits for toBytes to decode
        // the packet.
        String serial = hcodec.padTo(tire.SerialNumber, 8);

        // Pressure thresholds are sent in steps of 2.5
        maxPressure = (int) (maxPressure / 2.5f);

        // Worked example: a threshold of 220 becomes 220 / 2.5 = 88, hex "58", and 221 becomes
        // 88.4, truncated to the same 88.
        minPressure = (int) (minPressure / 2.5f);

        String maxPressureHex = hcodec.padTo( Integer.toHexString(maxPressure), 4);
        // With the offset below, -10 degrees becomes 30, hex "1e"; -40 becomes 0.
        String minPressureHex = hcodec.padTo( Integer.toHexString(minPressure), 4);
        // Add 40 for temperature
        String temperatureHex = hcodec.padTo(Integer.toHexString( (temperature + 40) ), 2);

        //要換算的單位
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

        // When every padTo reaches its width, the raw packet is 2+2+8+4+4+2+2 = 24 hex digits, 12
        // bytes, before the checksum byte is added.
        String rawDataPacket = MessageFormat.format(this.messageTemplate, location,
                serial, maxPressureHex, minPressureHex, temperatureHex, tireUnit);

        Crc8 crc8 = new Crc8();
        // The CRC is taken over the decoded bytes of the whole raw packet, including the leading
        // 55 header byte.
        crc8.updateBytes( hcodec.toBytes(rawDataPacket) );

        long crc = crc8.getValue();
        String checksum = hcodec.toHex( crc );
        // Two hex digits make the checksum one trailing byte.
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

        // A number outside 1 to 4 leaves res empty, so the spoken text begins directly with the
        // wheel pattern.
        switch (number) {
            case 1:
                res += context.getString(R.string.wheel_4_left_front);
                break;

            case 2:
                res += context.getString(R.string.wheel_4_right_front);
                break;

            case 3:
                res += context.getString(R.string.wheel_4_left_rear);
                break;

            case 4:
                res += context.getString(R.string.wheel_4_right_rear);
                break;

            default:
                break;
        }

        String description = res + context.getString(R.string.voice_pattern_wheel);

        // An unlisted errorType adds no specific text, but the generic error suffix is still
        // appended afterwards.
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
