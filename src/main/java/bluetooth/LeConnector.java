package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

import bt.callback.BtStatusListener;

import com.app.ew001.utils.Logger;

/**
 * GATT client of the upload services, one link at a time. Each GATT event goes to the callback
 * of the same name: onCharacteristicNotifyEnabled when the notification descriptor is written,
 * onWritten when a characteristic is written, onDataReceived with notification bytes. Callbacks
 * come on the thread the stack calls them on.
 */
public class LeConnector {
    private String side;
    private BtStatusListener callback;
    private volatile BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
            Logger.d(side, "LE connection state " + newState + " status " + status);
            // The link can come up before connectGatt returns.
            if (connected) {
                gatt = g;
            }
            callback.onConnectionStateChanged(connected);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            callback.onServicesDiscovered(status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            callback.onMtuChanged(status, mtu);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            callback.onCharacteristicNotifyEnabled(status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            callback.onWritten(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            callback.onDataReceived(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Android before 13 calls only this one.
            callback.onDataReceived(characteristic.getValue());
        }
    };

    public void setSide(String side) {
        this.side = side;
    }

    public void setCallback(BtStatusListener callback) {
        this.callback = callback;
    }

    /**
     * Starts an LE connection; the result comes through onConnectionStateChanged.
     */
    public boolean connect(Context context, BluetoothDevice device) {
        BluetoothGatt g = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (g != null) {
            gatt = g;
        }
        return g != null;
    }

    public void disconnect() {
        BluetoothGatt g = gatt;
        gatt = null;
        writeCharacteristic = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    /**
     * Clears the stack's cache of the peer's services through the hidden BluetoothGatt.refresh().
     */
    public void refresh() {
        try {
            gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            Logger.w(side, "GATT refresh failed: " + e);
        }
    }

    public boolean discoverServices() {
        return gatt.discoverServices();
    }

    /**
     * True when the peer has the service with the characteristic, which later writes go to.
     */
    public boolean checkService(UUID service, UUID writeChar) {
        BluetoothGattService s = gatt.getService(service);
        writeCharacteristic = s == null ? null : s.getCharacteristic(writeChar);
        return writeCharacteristic != null;
    }

    public boolean requestMtu(int mtu) {
        return gatt.requestMtu(mtu);
    }

    /**
     * Switches on the characteristic's notifications and writes its client configuration
     * descriptor; onCharacteristicNotifyEnabled reports the write.
     */
    public boolean enableCharacteristicNotification(UUID service, UUID characteristic, UUID descriptor) {
        BluetoothGattService s = gatt.getService(service);
        BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(characteristic);
        if (c == null || !gatt.setCharacteristicNotification(c, true)) {
            return false;
        }
        BluetoothGattDescriptor d = c.getDescriptor(descriptor);
        if (d == null) {
            return false;
        }
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(d);
    }

    /**
     * Writes one packet to the characteristic found by checkService; onWritten reports it.
     */
    public boolean write(byte[] data) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = writeCharacteristic;
        if (g == null || c == null) {
            return false;
        }
        c.setValue(data);
        return g.writeCharacteristic(c);
    }
}
