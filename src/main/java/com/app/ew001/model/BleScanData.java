/*
 * Decodes a scanner result's advertisement into earbud fields: device type, status flags, battery
 * and charging state, pairing code, firmware version, ear side, and a classic address taken from
 * the end of the first advertising structure. parse must run before the getters mean anything,
 * since until then they return field defaults. A record that is too short or has a bad length byte
 * returns early and leaves every field except deviceTypeCode unchanged.
 */
package com.app.ew001.model;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import com.app.ew001.utils.ByteUtils;
import com.app.ew001.utils.HexUtils;
import com.app.ew001.utils.Logger;

import java.io.Serializable;

public class BleScanData implements Serializable {
    private int deviceType = 0;
    private int flags = 0;
    private byte[] extraBytes = new byte[4];
    private int config = 0;
    private int batteryInfo = 0;
    /**
     * Stays -1 until a record parses; parsed codes are always 0 to 255.
     */
    private  int pairCode = -1;

    private int versionMajor = 0;
    private int versionMinor = 0;
    private boolean charging = false;

    private int batteryLevel = 0;

    private int channel = 0;
    private int bit2Flag = 0;
    private int bit3To4Value = 0;
    private int earSide = 0;
    private String classicAddress;
    private String bleAddress;

    private int rssi;
    private boolean ota = false;

    private int deviceTypeCode=0;

    public void parse(ScanResult scanResult) {
        deviceTypeCode=scanResult.getDevice().getType();
        Logger.log("parse scanResult=======================");
        Logger.log("parse scanResult rssi = " + scanResult.getRssi());
        byte[] bytes = scanResult.getScanRecord() == null ? null : scanResult.getScanRecord().getBytes();
        // At least 15 bytes are needed, because the fixed fields are read from index 4 through
        // index 14.
        if (bytes == null || bytes.length < 4 + 2 + extraBytes.length + 5) {
            return;
        }
        int advDataLen = 0x00FF & bytes[3];
        // index just past the advertising structure whose length byte sits at index 3
        int advDataEnd = advDataLen + 3 + 1;
        // For a length byte of 0x1A, advDataEnd is 30, so the MAC comes from bytes 24 to 29 and
        // the OTA byte is byte 22. An end below 8 would make that OTA index negative.
        if (advDataEnd < 8 || advDataEnd > bytes.length) {
            return;
        }
        byte[] macBytes = new byte[6];
        // The last six bytes of the structure hold the address in reverse order, so they are
        // flipped before hex formatting.
        System.arraycopy(bytes, advDataEnd - macBytes.length, macBytes, 0, macBytes.length);
        byte[] reversedMac = new byte[macBytes.length];
        for (int i = 0; i < reversedMac.length; i++) {
            reversedMac[i] = macBytes[reversedMac.length - 1 - i];
        }
        classicAddress = HexUtils.toHex(reversedMac, 0, reversedMac.length);
        bleAddress = scanResult.getDevice().getAddress().toLowerCase();
        // The 0xEF mask ignores bit 4, so a byte of either 0xEF or 0xFF marks OTA.
        ota = ((0x00FF & bytes[advDataEnd - 8]) & 0x000000EF) == 0xEF;
        rssi = scanResult.getRssi();
        Logger.log("parse scanResult getScanRecord = " + ByteUtils.toHex(bytes));
        Logger.log("parse scanResult classBluetoothAddress = " + classicAddress);
        Logger.log("parse scanResult bleAddress = " + bleAddress);
        Logger.log("parse scanResult isOta = " + ota);
        int offset = 4;
        deviceType = 0xFF & bytes[offset++];
        flags = 0xFF & bytes[offset++];

        for (int i = 0; i < extraBytes.length; ++i) {

            extraBytes[i] = bytes[offset++];
        }
        config = 0xFF & bytes[offset++];
        batteryInfo = 0xFF & bytes[offset++];
        pairCode = 0xFF & bytes[offset++];
        Logger.log("parse scanResult pairCode = " + pairCode);



        versionMajor = 0xFF & bytes[offset++];
        versionMinor = 0xFF & bytes[offset++];

        Logger.log("parse scanResult batteryLevelInfo = " + batteryInfo);
        // Bit 7 is the charging flag and the low seven bits are the level; for example, 0xB2 gives
        // charging true and level 50.
        charging = (batteryInfo & 0x80) == 0x80;
        batteryLevel = (batteryInfo & 0x7F);

        Logger.log("parse scanResult isCharging = " + charging);
        Logger.log("parse scanResult batteryLevel = " + batteryLevel);

        // The masks keep the bits in place without shifting, so bit3To4Value is 0, 8, 16 or 24 and
        // earSide is a multiple of 32. Only an earSide of 0 counts as the left ear.
        channel = config & 0x03;
        bit2Flag = config & 0x04;
        bit3To4Value = config & 0x18;
        earSide = config & 0xE0;
        Logger.log((earSide == 0 ? "parse scanResult 左耳" : "parse scanResult 右耳"));


        if(channel == 0 || channel == 1 || channel == 2){

        }
        Logger.log("parse scanResult version = v" + versionMajor + "." + versionMinor);




        String result = "";
        result += ((flags & 0x01) == 0x01) ? "gsensor_init:success\n" : "gsensor_init:fail\n";
        result += ((flags & 0x02) == 0x02) ? "ir_init:success      " : "ir_init:fail      ";
        result += ((flags & 0x04) == 0x04) ? "ir_status:nea\n" : "ir_status:removed\n";

        result += ((flags & 0x08) == 0x08) ? "inout_box:in box       " : "inout_box:out box       ";
        result += ((flags & 0x10) == 0x10) ? "box_status:box open\n" : "box_status:box close\n";

        result += ((flags & 0x20) == 0x20) ? "tws_conn:connection " : "tws_conn:disconnection ";
        Logger.log("parse scanResult=======================");
    }

    public boolean isLeftEar() {
        return earSide == 0;
    }

    public int getPairCode() {
        return pairCode;
    }

    public int getVersion() {
        // Packs the version as major*1000 + minor, so v1.23 becomes 1023. Because minor is at most
        // 255, a higher major always yields a larger value.
        return versionMajor * 1000 + versionMinor;
    }

    public int getBatteryLevel() {
        Logger.log("batteryLevel = " + batteryLevel);
        return batteryLevel;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public String getClassicAddress() {
        return classicAddress;
    }

    public int getRssi() {
        return rssi;
    }
}
