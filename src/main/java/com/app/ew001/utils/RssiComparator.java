/*
 * Sorts scan results strongest first: swapping the arguments to Integer.compare puts -40 before
 * -70.
 */
package com.app.ew001.utils;

import java.util.Comparator;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Orders scan results strongest signal first.
 */
public class RssiComparator implements Comparator<ScanResult> {
    @Override
    public int compare(ScanResult first, ScanResult second) {
        return Integer.compare(second.getRssi(), first.getRssi());
    }
}
