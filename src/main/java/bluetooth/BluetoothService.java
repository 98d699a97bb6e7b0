package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import bt.callback.BtDataListener;

import com.app.ew001.utils.Logger;

/**
 * Serial port (SPP) link over RFCOMM. connect() opens the socket on the link's own thread, which
 * reports the link through onConnectionStateChanged (true once up, false on a refused connect or
 * when the link ends) and then reads, handing incoming bytes to onDataReceived. Callbacks come on
 * that thread.
 */
public class BluetoothService {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final List<BtDataListener> listeners = new CopyOnWriteArrayList<>();
    private volatile BluetoothSocket socket;
    private volatile OutputStream out;
    private Thread reader;

    public void addListener(BtDataListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts the connect; false when no socket could be made.
     */
    public boolean connect(BluetoothDevice device) {
        final BluetoothSocket s;
        try {
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            Logger.w("spp", "no socket: " + e.getMessage());
            return false;
        }
        socket = s;
        reader = new Thread(() -> run(s), "spp-" + device.getAddress());
        reader.start();
        return true;
    }

    private void run(BluetoothSocket s) {
        try {
            s.connect();
            InputStream in = s.getInputStream();
            out = s.getOutputStream();
            notifyFlag(true);
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                byte[] data = Arrays.copyOf(buffer, n);
                for (BtDataListener listener : listeners) {
                    listener.onDataReceived(data);
                }
            }
        } catch (IOException e) {
            Logger.d("spp", "link ended: " + e.getMessage());
        }
        close(s);
        notifyFlag(false);
    }

    public boolean write(byte[] data) {
        OutputStream o = out;
        if (o == null) {
            return false;
        }
        try {
            o.write(data);
            o.flush();
            return true;
        } catch (IOException e) {
            Logger.w("spp", "write failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Closes the link; its thread then reports onConnectionStateChanged(false).
     */
    public void disconnect() {
        BluetoothSocket s = socket;
        socket = null;
        out = null;
        if (reader != null) {
            // A blocked read does not notice the socket closing.
            reader.interrupt();
        }
        if (s != null) {
            close(s);
        }
    }

    private void notifyFlag(boolean connected) {
        for (BtDataListener listener : listeners) {
            listener.onConnectionStateChanged(connected);
        }
    }

    private static void close(BluetoothSocket s) {
        try {
            s.close();
        } catch (IOException e) {
            Logger.w("spp", "close failed: " + e.getMessage());
        }
    }
}
