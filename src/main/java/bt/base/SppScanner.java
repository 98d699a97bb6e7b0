/*
 * Runs classic discovery and relays it to one listener through the base helper's notify methods:
 * startScan registers a single receiver for found-device and discovery-finished broadcasts, raises
 * the scanning flag and starts discovery. The flag gates that receiver, so what arrives after
 * stopScan is dropped, and release unregisters the receiver.
 */
package bt.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import bt.callback.BtConnectionListener;

/**
 * Classic (BR/EDR) discovery: onStart when a scan starts, onDataReceived(device, rssi, null) for
 * each device found, onStop when discovery ends by itself. stopScan() ends it without onStop.
 */
public class SppScanner extends BtBaseHelper {
    private final Context context;
    /**
     * Keeps repeated startScan calls from registering the receiver twice, and release from
     * unregistering one that was never registered, which Android rejects with an exception.
     */
    private boolean registered;
    private boolean scanning;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Broadcasts keep arriving after stopScan while the receiver stays registered; this
            // check drops them.
            if (!scanning) {
                return;
            }
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // An intent without an RSSI passes Short.MIN_VALUE on, below any real reading.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                notifyDataReceived(device, rssi, null);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // Cleared before onStop so that a late found-device broadcast after the finish is
                // ignored.
                scanning = false;
                notifyDisconnected();
            }
        }
    };

    public SppScanner(Context context) {
        super(context);
        this.context = context;
    }

    public void startScan(BtConnectionListener listener) {
        setListener(listener);
        if (!registered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(receiver, filter);
            registered = true;
        }
        scanning = true;
        getAdapter().startDiscovery();
        notifyConnected();
    }

    public void stopScan() {
        // cancelDiscovery also sends the discovery-finished broadcast, but the flag is already
        // false, so no onStop follows.
        scanning = false;
        getAdapter().cancelDiscovery();
    }

    /**
     * Stops, drops the listener and unregisters; startScan registers again.
     */
    public void release() {
        stopScan();
        clearListener();
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
