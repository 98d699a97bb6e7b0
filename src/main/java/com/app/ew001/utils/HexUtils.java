package com.app.ew001.utils;

/**
 * Formats bytes the way BluetoothDevice.getAddress() shows an address.
 */
public class HexUtils {

    /**
     * Upper-case hex joined by colons; six address bytes give "AA:BB:CC:DD:EE:FF".
     */
    public static String toHex(byte[] bytes, int offset, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            if (i > offset) {
                builder.append(':');
            }
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }
}
