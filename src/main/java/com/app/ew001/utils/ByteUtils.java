package com.app.ew001.utils;

/**
 * String and byte helpers shared by the screens and services.
 */
public class ByteUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /**
     * Upper-case hex without separators; {0x42, 0x0A} gives "420A". Null gives "".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                builder.append(String.format("%02X", b & 0xFF));
            }
        }
        return builder.toString();
    }
}
