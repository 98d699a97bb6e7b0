/*
 * Drives LeConnector through its whole BLE setup against an earbud attached at its BLE address:
 * connect, service discovery, an MTU request, enabling notifications, then one write. Each
 * callback records a line and starts the next step, as the upload services do, so the final list
 * shows both that every step reported status 0 and the order in which the callbacks came. No
 * looper is idled and nothing waits, so the whole chain must have run by the time disconnect
 * returns.
 */
package bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.app.ew001.utils.BleUuids;
import com.app.ew001.utils.ByteUtils;

import earbuds.Earbud;
import earbuds.EarbudLink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bt.callback.BtStatusListener;

@RunWith(RobolectricTestRunner.class)
public class LeConnectorTest {

    @Test
    public void runsTheSetupChainAndDeliversANotification() {
        Application app = RuntimeEnvironment.getApplication();
        Earbud earbud = Earbud.set(1100)[0];
        BluetoothDevice device = BtHelper.getBluetoothAdapter(app).getRemoteDevice(earbud.bleAddress);
        EarbudLink.attach(earbud, device);
        final List<String> events = new ArrayList<>();
        final LeConnector connector = new LeConnector();
        connector.setSide("L");
        // Each step starts the next from its callback, as the upload services do.
        connector.setCallback(new BtStatusListener() {
            @Override
            public void onConnectionStateChanged(boolean connected) {
                events.add("link " + connected);
                if (connected) {
                    connector.discoverServices();
                }
            }

            @Override
            public void onServicesDiscovered(int status) {
                events.add("services " + status + " " + connector.checkService(BleUuids.SERVICE_UUID, BleUuids.WRITE_UUID));
                // The 260 asked for here comes back unchanged in onMtuChanged, which the expected
                // "mtu 0 260" relies on.
                connector.requestMtu(260);
            }

            @Override
            public void onMtuChanged(int status, int mtu) {
                events.add("mtu " + status + " " + mtu);
                connector.enableCharacteristicNotification(BleUuids.SERVICE_UUID, BleUuids.WRITE_UUID, BleUuids.NOTIFY_UUID);
            }

            @Override
            public void onCharacteristicNotifyEnabled(int status) {
                events.add("notify " + status);
                // START of an empty image.
                connector.write(new byte[]{1, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0});
            }

            @Override
            public void onWritten(int status) {
                events.add("written " + status);
            }

            @Override
            public void onDataReceived(byte[] bytes) {
                events.add("data " + ByteUtils.toHex(bytes));
            }
        });

        assertTrue(connector.connect(app, device));
        // Must produce the last "link false"; that callback calls nothing further because
        // discoverServices runs only when connected is true.
        connector.disconnect();

        // The device's reply "data 81000000" is listed before "written 0", so for this write the
        // notification arrives before the write-completion callback.
        assertEquals(Arrays.asList("link true", "services 0 true", "mtu 0 260", "notify 0", "data 81000000",
                "written 0", "link false"), events);
    }
}
