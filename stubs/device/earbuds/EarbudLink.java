package earbuds;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import com.app.ew001.utils.BleUuids;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the upgrade link of an earbud or the box (a device, not its firmware). Attached to
 * an address, it serves the GATT upgrade service of BleUuids (write characteristic with a
 * notification descriptor) and an RFCOMM serial port to the app, speaks OtaService's protocol, and
 * keeps the image in {@link Earbud#image} once it has taken it whole and its CRC32 matches.
 * Needs {@link ShadowEarbudDevice} in the test's shadows.
 */
public class EarbudLink {
    private static final Map<String, EarbudLink> LINKS = new ConcurrentHashMap<>();

    public final Earbud earbud;
    /** Links live as long as the application (one test) they were attached in. */
    private final Application application = RuntimeEnvironment.getApplication();
    private byte[] received;
    private int taken;
    private int packets;
    private int crc;
    /** Serial bytes not yet a whole frame. */
    private byte[] pending = new byte[0];

    private EarbudLink(Earbud earbud) {
        this.earbud = earbud;
    }

    /**
     * Makes the device at device's address accept the app's GATT and RFCOMM links for earbud.
     */
    public static EarbudLink attach(Earbud earbud, BluetoothDevice device) {
        EarbudLink link = new EarbudLink(earbud);
        LINKS.put(device.getAddress(), link);
        return link;
    }

    static EarbudLink at(String address) {
        EarbudLink link = LINKS.get(address);
        return link != null && link.application == RuntimeEnvironment.getApplication() ? link : null;
    }

    /** Offers the upgrade service on a GATT client the app has just made, and connects it. */
    void serve(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        final BluetoothGattDescriptor config = new BluetoothGattDescriptor(BleUuids.NOTIFY_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleUuids.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public byte[] getValue() {
                // The shadow reads each packet the app writes once, through here.
                byte[] frame = super.getValue();
                byte[] reply = take(frame);
                if (reply != null && Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    shadow.getGattCallback().onCharacteristicChanged(gatt, this, reply);
                }
                return frame;
            }
        };
        characteristic.addDescriptor(config);
        BluetoothGattService service = new BluetoothGattService(BleUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.notifyConnection(gatt.getDevice().getAddress());
    }

    /** Answers on an RFCOMM socket the app has just made: its writes come here, replies go back. */
    void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        final PipedOutputStream toApp = shadow.getInputStreamFeeder();
        shadow.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                for (byte[] reply : stream(Arrays.copyOfRange(b, off, off + len))) {
                    toApp.write(reply);
                    toApp.flush();
                }
            }
        });
    }

    /** Splits the serial stream into frames ([op][length: 2][body]) and takes each whole one. */
    private synchronized List<byte[]> stream(byte[] bytes) {
        List<byte[]> replies = new ArrayList<>();
        byte[] all = Arrays.copyOf(pending, pending.length + bytes.length);
        System.arraycopy(bytes, 0, all, pending.length, bytes.length);
        int at = 0;
        while (all.length - at >= 3) {
            int end = at + 3 + (((all[at + 1] & 0xFF) << 8) | (all[at + 2] & 0xFF));
            if (end > all.length) {
                break;
            }
            byte[] reply = take(Arrays.copyOfRange(all, at, end));
            if (reply != null) {
                replies.add(reply);
            }
            at = end;
        }
        pending = Arrays.copyOfRange(all, at, all.length);
        return replies;
    }

    /** Takes one frame; returns the reply, or null when none is due. */
    synchronized byte[] take(byte[] frame) {
        if (earbud.neverAcks) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(frame);
        int op = in.get();
        in.getShort();
        if (op == 0x01) {
            received = new byte[in.getInt()];
            crc = in.getInt();
            taken = 0;
            packets = 0;
            return reply(0x81, 0, 0);
        }
        if (op == 0x02 && received != null) {
            int index = in.getShort() & 0xFFFF;
            if (index == earbud.dropsPacket) {
                earbud.dropsPacket = -1;
            } else if (index == packets) {
                int length = in.remaining();
                in.get(received, taken, length);
                taken += length;
                packets++;
            }
            boolean due = (index + 1) % 8 == 0 || taken == received.length;
            return due ? reply(0x82, 0, packets) : null;
        }
        if (op == 0x03) {
            CRC32 check = new CRC32();
            boolean whole = received != null && taken == received.length && !earbud.refusesImage;
            if (whole) {
                check.update(received);
                whole = (int) check.getValue() == crc;
            }
            if (whole) {
                earbud.image = received;
            }
            return reply(0x83, whole ? 0 : 1, 0);
        }
        return null;
    }

    private static byte[] reply(int op, int status, int value) {
        return new byte[]{(byte) op, (byte) status, (byte) (value >> 8), (byte) value};
    }
}
