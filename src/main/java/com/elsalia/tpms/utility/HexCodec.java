/*
 * Converts between hex text and numbers or bytes for the tyre packets. The three methods keep no
 * state, so one instance can serve any caller.
 */
package com.elsalia.tpms.utility;

/**
 * Hex text helpers for the tyre packets.
 */
public class HexCodec {

    /**
     * Left-pads the text with '0' to the given length; longer text is left as it is.
     */
    public String padTo(String text, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(text).toString();
    }

    /**
     * Two hex digits (either case) per byte, e.g. "55a0" gives {0x55, (byte) 0xa0}.
     */
    public byte[] toBytes(String hex) {
        // An odd-length string loses its last digit, since the array holds length / 2 bytes. A
        // pair that is not hex makes parseInt throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Lower-case hex text of the number, without padding, like Integer.toHexString.
     */
    public String toHex(long value) {
        return Long.toHexString(value);
    }
}
