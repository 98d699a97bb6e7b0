package com.app.ew001.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import bluetooth.BtHelper;

import com.app.ew001.application.Ew001Application;
import com.app.ew001.model.BleScanData;

import java.util.HashSet;
import java.util.Set;

/**
 * Asks the earbuds, by BLE advertisement, to enter an upgrade mode.
 */
public class AdvertiseHelper {
    /**
     * Manufacturer id under which the request travels (0xFFFF: no company, as for tests and
     * private use).
     */
    public static final int MANUFACTURER_ID = 0xFFFF;

    private final Set<AdvertiseCallback> running = new HashSet<>();

    /**
     * The request payload: the mode byte, then the left and the right classic address, six bytes
     * each in display order. Null when either address is unknown.
     */
    public static byte[] buildAdvertiseData(BleScanData left, BleScanData right, int mode) {
        if (left == null || right == null || ByteUtils.isBlank(left.getClassicAddress()) || ByteUtils.isBlank(right.getClassicAddress())) {
            return null;
        }
        String addresses = left.getClassicAddress().replace(":", "") + right.getClassicAddress().replace(":", "");
        byte[] data = new byte[1 + addresses.length() / 2];
        data[0] = (byte) mode;
        for (int i = 1; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(addresses.substring(2 * i - 2, 2 * i), 16);
        }
        return data;
    }

    public void startAdvertising(byte[] data, AdvertiseCallback callback) {
        BluetoothLeAdvertiser advertiser = getAdvertiser();
        if (advertiser == null) {
            callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
            return;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .build();
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .addManufacturerData(MANUFACTURER_ID, data)
                .build();
        // A callback that is advertising already is stopped first, so the new payload replaces
        // the old one.
        if (running.remove(callback)) {
            advertiser.stopAdvertising(callback);
        }
        running.add(callback);
        advertiser.startAdvertising(settings, advertiseData, callback);
    }

    /**
     * @return true when this callback was advertising
     */
    public boolean stopAdvertising(AdvertiseCallback callback) {
        if (!running.remove(callback)) {
            return false;
        }
        BluetoothLeAdvertiser advertiser = getAdvertiser();
        if (advertiser != null) {
            advertiser.stopAdvertising(callback);
        }
        return true;
    }

    private BluetoothLeAdvertiser getAdvertiser() {
        BluetoothAdapter adapter = BtHelper.getBluetoothAdapter(Ew001Application.getInstance());
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeAdvertiser();
    }
}
