package earbuds;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for the radio of the earbuds and the charging box (devices, not rebuilt), on
 * Robolectric's Bluetooth shadows. Every {@link #PERIOD_MS} of the main looper's clock it does what
 * the devices would be doing in the air:
 * <ul>
 * <li>answers every running LE scan with each earbud's scan record (the "BEST" record that
 * BleScanData parses, its version being the one it reports now); the box is seen only in upgrade
 * mode, and its record has no "BEST" marker;</li>
 * <li>reads the app's running advertisement: an upgrade request (manufacturer 0xFFFF: mode, left and
 * right classic address) naming its pair puts the devices in upgrade mode: mode 1 the earbuds over
 * SPP, 4 and 5 the earbuds over BLE, 2 the box;</li>
 * <li>in upgrade mode (until an image is taken) the BLE name holds "OTA" and the classic address, and
 * a running classic discovery finds the device as "..-OTA-SPP" at its classic address.</li>
 * </ul>
 */
public class Radio {
    public static final long PERIOD_MS = 500;
    private static final int REQUEST_ID = 0xFFFF;

    private final Context context;
    private final BluetoothAdapter adapter;
    private final List<Earbud> devices;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<Earbud> discovered = new HashSet<>();
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                answerAdvertisement();
                answerScans();
                answerDiscovery();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public Radio(Context context, Earbud... devices) {
        this.context = context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.devices = Arrays.asList(devices);
        for (Earbud earbud : devices) {
            shadow(leDevice(earbud)).setType(BluetoothDevice.DEVICE_TYPE_LE);
            shadow(classicDevice(earbud)).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
            shadow(classicDevice(earbud)).setName(earbud.name);
            EarbudLink.attach(earbud, leDevice(earbud));
            EarbudLink.attach(earbud, classicDevice(earbud));
        }
    }

    public void start() {
        running = true;
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public BluetoothDevice leDevice(Earbud earbud) {
        return adapter.getRemoteDevice(earbud.bleAddress);
    }

    public BluetoothDevice classicDevice(Earbud earbud) {
        return adapter.getRemoteDevice(earbud.classicAddress);
    }

    /** In upgrade mode until it has taken an image. */
    public static boolean inUpgradeMode(Earbud earbud) {
        return earbud.upgradeMode != 0 && earbud.image == null;
    }

    /**
     * The scan record: flags; a 0x13-long manufacturer structure (flags, "BEST", config, battery,
     * pair code, version, upgrade flag, classic address reversed); the local name.
     */
    public static byte[] scanRecord(Earbud earbud, String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[23 + 2 + nameBytes.length];
        boolean box = isBox(earbud);
        byte[] head = {0x02, 0x01, 0x06, 0x13, (byte) 0xFF, 0x3B, 'B', 'E', 'S', 'T'};
        if (box) {
            System.arraycopy("BOX ".getBytes(StandardCharsets.US_ASCII), 0, head, 6, 4);
        }
        System.arraycopy(head, 0, record, 0, head.length);
        record[10] = (byte) (earbud.isRight() ? 0x20 : 0x00);
        record[11] = (byte) ((earbud.battery & 0x7F) | (earbud.charging ? 0x80 : 0));
        record[12] = (byte) earbud.pairCode;
        record[13] = (byte) (earbud.reportedVersion() / 1000);
        record[14] = (byte) (earbud.reportedVersion() % 1000);
        record[15] = (byte) (inUpgradeMode(earbud) ? 0xEF : 0x00);
        String[] mac = earbud.classicAddress.split(":");
        for (int i = 0; i < 6; i++) {
            record[22 - i] = (byte) Integer.parseInt(mac[i], 16);
        }
        record[23] = (byte) (nameBytes.length + 1);
        record[24] = 0x09;
        System.arraycopy(nameBytes, 0, record, 25, nameBytes.length);
        return record;
    }

    /** The BLE name: "EWL", or "EWL_OTA_aabbccddee01" in upgrade mode. */
    public static String leName(Earbud earbud) {
        return inUpgradeMode(earbud) ? earbud.name + "_OTA_" + earbud.classicAddress.replace(":", "").toLowerCase() : earbud.name;
    }

    private void answerAdvertisement() {
        ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(adapter.getBluetoothLeAdvertiser());
        AdvertiseData data = advertiser.getLastAdvertisingData();
        if (advertiser.getAdvertisementRequestCount() == 0 || data == null || data.getManufacturerSpecificData().get(REQUEST_ID) == null) {
            return;
        }
        byte[] request = data.getManufacturerSpecificData().get(REQUEST_ID);
        if (request.length < 13) {
            return;
        }
        String left = address(request, 1);
        String right = address(request, 7);
        int mode = request[0];
        boolean pairNamed = false;
        for (Earbud earbud : devices) {
            pairNamed |= earbud.classicAddress.equals(left) && !earbud.isRight();
        }
        if (!pairNamed) {
            return;
        }
        for (Earbud earbud : devices) {
            boolean box = isBox(earbud);
            boolean ofPair = box || earbud.classicAddress.equals(left) || earbud.classicAddress.equals(right);
            if (ofPair && earbud.upgradeMode == 0 && box == (mode == 2) && (mode != 1 || earbud.sppCapable)) {
                earbud.upgradeMode = mode;
            }
        }
    }

    private static String address(byte[] bytes, int offset) {
        StringBuilder builder = new StringBuilder();
        for (int i = offset; i < offset + 6; i++) {
            builder.append(i > offset ? ":" : "").append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }

    private void answerScans() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        List<ScanCallback> callbacks = new ArrayList<>(scanner.getScanCallbacks());
        for (Earbud earbud : devices) {
            if (isBox(earbud) && !inUpgradeMode(earbud)) {
                continue;
            }
            BluetoothDevice device = leDevice(earbud);
            String name = leName(earbud);
            shadow(device).setName(name);
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord(earbud, name)), earbud.rssi,
                    SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : callbacks) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private void answerDiscovery() {
        if (!adapter.isDiscovering()) {
            discovered.clear();
            return;
        }
        for (Earbud earbud : devices) {
            if (inUpgradeMode(earbud) && (earbud.upgradeMode == 1 || isBox(earbud)) && discovered.add(earbud)) {
                BluetoothDevice device = classicDevice(earbud);
                shadow(device).setName(earbud.name + "-OTA-SPP");
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                found.putExtra(BluetoothDevice.EXTRA_NAME, device.getName());
                found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) earbud.rssi);
                context.sendBroadcast(found);
            }
        }
    }

    private static boolean isBox(Earbud earbud) {
        return "EWB".equals(earbud.name);
    }

    private static ShadowBluetoothDevice shadow(BluetoothDevice device) {
        return Shadow.extract(device);
    }
}
