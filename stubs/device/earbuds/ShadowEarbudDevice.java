package earbuds;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Robolectric shadow of BluetoothDevice for the stand-in devices: hands the app's GATT client and
 * a socket of its own per connect (Robolectric's shares one socket in the whole process) to the
 * {@link EarbudLink} attached at the device's address. With no link there, the socket connect is
 * refused and the GATT link never comes up.
 */
@Implements(BluetoothDevice.class)
public class ShadowEarbudDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        EarbudLink link = EarbudLink.at(device.getAddress());
        if (link != null) {
            link.serve(socket);
        } else {
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            shadow.setConnectException(new IOException("connection refused"));
            socket.close();
        }
        return socket;
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback, transport);
        EarbudLink link = EarbudLink.at(device.getAddress());
        if (link != null) {
            link.serve(gatt);
        }
        return gatt;
    }
}
