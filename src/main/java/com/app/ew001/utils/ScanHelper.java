/*
 * Watches the Bluetooth adapter's state for one scan screen at a time: register first drops any
 * earlier screen, then listens for state changes. When the adapter is turning off or is off, it
 * asks the screen to stop both its BLE and classic scans.
 */
package com.app.ew001.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.app.ew001.activity.BleScanBaseActivity;

/**
 * Stops a screen's scans when the Bluetooth adapter turns off.
 */
public class ScanHelper {
    private BleScanBaseActivity activity;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With ERROR as the default, an intent without a state matches neither off case.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (activity != null && (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF)) {
                Logger.log("bluetooth turning off, scans stopped");
                activity.stopBleScanDelayed();
                activity.stopSppScanDelayed();
            }
        }
    };

    public void register(BleScanBaseActivity activity) {
        unregister();
        this.activity = activity;
        activity.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Harmless when nothing is registered.
     */
    public void unregister() {
        if (activity != null) {
            activity.unregisterReceiver(receiver);
            // Clearing the field turns a second unregister into a no-op instead of unregistering
            // twice.
            activity = null;
        }
    }
}
