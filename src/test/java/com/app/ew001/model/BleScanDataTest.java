/*
 * Checks how BleScanData reads an earbud's advertisement. Each case builds scan record bytes, with
 * Radio.scanRecord or by hand, and wraps them in a library ScanResult for the earbud's LE address
 * before asserting the getters. Malformed records must leave the parser's default values in place.
 */
package com.app.ew001.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import earbuds.Earbud;
import earbuds.Radio;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BleScanDataTest {

    private static BleScanData parse(Earbud earbud, byte[] record) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(earbud.bleAddress);
        // The raw bytes reach the library's ScanRecord through a reflective call to its static
        // parseFromBytes, so they pass through the library's own structure parsing.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ReflectionHelpers.ClassParameter.from(byte[].class, record));
        BleScanData data = new BleScanData();
        // The RSSI of -42 is what readsTheEarbudsRecord expects back from getRssi; the timestamp 0
        // is never checked.
        data.parse(new ScanResult(device, scanRecord, -42, 0));
        return data;
    }

    /** The earbud's data as the start screen parses it from a scan. */
    public static BleScanData scanned(Earbud earbud) {
        return parse(earbud, Radio.scanRecord(earbud, earbud.name));
    }

    @Test
    public void readsTheEarbudsRecord() {
        Earbud right = Earbud.set(1150)[1];
        right.battery = 100;
        right.charging = true;
        BleScanData data = parse(right, Radio.scanRecord(right, "EWR"));

        // Radio writes battery 100 with the charging bit as 0xE4, yet 100 is expected, so the
        // charging bit must not reach the battery level; version 1150 is written as the two bytes
        // 1 and 150.
        assertEquals(7, data.getPairCode());
        assertEquals(100, data.getBatteryLevel());
        assertEquals(1150, data.getVersion());
        assertFalse(data.isLeftEar());
        // The classic address is stored reversed in the record and must come back in reading order
        // and upper case, while the LE address is expected in lower case.
        assertEquals("A0:B1:C2:D3:E4:02", data.getClassicAddress());
        assertEquals("5a:b1:c2:d3:e4:02", data.getBleAddress());
        assertEquals(-42, data.getRssi());
        assertTrue(parse(Earbud.set(1150)[0], Radio.scanRecord(Earbud.set(1150)[0], "EWL")).isLeftEar());
    }

    @Test
    public void shortOrOverlongRecordsLeaveTheDefaults() {
        Earbud left = Earbud.set(1150)[0];
        // Only a flags structure and a three-byte manufacturer structure, far shorter than the
        // layout Radio writes.
        BleScanData tooShort = parse(left, new byte[]{0x02, 0x01, 0x06, 0x03, (byte) 0xFF, 0x00});
        assertEquals(-1, tooShort.getPairCode());
        assertNull(tooShort.getClassicAddress());

        // With the name "EWL" Radio writes 28 bytes; byte 3 is the manufacturer structure's
        // length, normally 0x13, and it is raised below to 0x40 (64).
        byte[] record = Radio.scanRecord(left, "EWL");
        record[3] = (byte) 0x40; // the structure would run past the record's end
        BleScanData overlong = parse(left, record);
        assertEquals(-1, overlong.getPairCode());
        assertEquals(0, overlong.getVersion());
    }
}
