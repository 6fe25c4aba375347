/*
 * Computes an 8-bit CRC as a java.util.zip.Checksum, folding bytes in one at a time, most
 * significant bit first, from 0 with no final XOR.
 */
package com.elsalia.tpms.utility;

import java.util.zip.Checksum;

public class Crc8 implements Checksum {
    private int crc = 0;

    // CRC-8 step with polynomial x^8 + x^2 + x + 1
    private final void updateCrc(byte input) {
        // Negative bytes sign-extend here, but the extra high bits never reach the bit-7 test and
        // are masked off at the end. Example: 0x01 from 0 shifts to 0x80 in seven rounds, then
        // 0x100 ^ 0x107 gives 0x07.
        this.crc ^= (int) input;

        for (int i = 0; i < 8; i++) {
            if ((this.crc & 0x80) != 0) {
                this.crc = this.crc << 1 ^ 0x107;

            } else {
                this.crc <<= 1;
            }
        }

        this.crc &= 0xFF;
    }

    public void updateBytes(byte[] inputs) {
        update(inputs, 0, inputs.length);
    }

    @Override
    public long getValue() {
        return this.crc & 0xFF;
    }

    @Override
    public void reset() {
        this.crc = 0;
    }

    @Override
    public void update(int input) {
        updateCrc((byte) input);
    }

    @Override
    public void update(byte[] inputs, int start, int length) {
        // Zero length leaves the CRC unchanged; a range past the array end throws
        // ArrayIndexOutOfBoundsException after the earlier bytes are already folded in.
        for (int i = 0; i < length; ++i) {
            int index = start + i;
            updateCrc(inputs[index]);
        }
    }
}
