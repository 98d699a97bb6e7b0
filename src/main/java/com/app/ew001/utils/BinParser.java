package com.app.ew001.utils;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums a firmware image for the check before an upgrade.
 */
public class BinParser {

    /**
     * Lower-case hex SHA-256 of the image.
     */
    public static String readBin(Context context, byte[] data) throws NoSuchAlgorithmException {
        return ByteUtils.toHex(MessageDigest.getInstance("SHA-256").digest(data)).toLowerCase();
    }
}
