/*
 * Checks the 13-byte payload that AdvertiseHelper.buildAdvertiseData builds from two parsed
 * earbuds and a mode, the same layout Radio reads as an upgrade request.
 */
package com.app.ew001.utils;

import com.app.ew001.model.BleScanData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import earbuds.Earbud;

import static com.app.ew001.model.BleScanDataTest.scanned;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AdvertiseHelperTest {

    @Test
    public void payloadIsTheModeThenBothClassicAddresses() {
        Earbud[] set = Earbud.set(1150);
        BleScanData left = scanned(set[0]);
        BleScanData right = scanned(set[1]);
        for (int mode : new int[]{1, 2, 4, 5}) {
            // The mode comes first, then the left and then the right classic address, each in
            // reading order even though the scan records hold them reversed.
            assertArrayEquals(new byte[]{(byte) mode,
                            (byte) 0xA0, (byte) 0xB1, (byte) 0xC2, (byte) 0xD3, (byte) 0xE4, 0x01,
                            (byte) 0xA0, (byte) 0xB1, (byte) 0xC2, (byte) 0xD3, (byte) 0xE4, 0x02},
                    AdvertiseHelper.buildAdvertiseData(left, right, mode));
        }
        // an earbud whose record was never parsed has no classic address
        assertNull(AdvertiseHelper.buildAdvertiseData(left, new BleScanData(), 4));
        // A null left earbud also yields no payload.
        assertNull(AdvertiseHelper.buildAdvertiseData(null, right, 4));
    }
}
