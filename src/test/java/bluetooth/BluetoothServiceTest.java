/*
 * Tests BluetoothService against an earbud simulated under Robolectric. A listener added in the
 * instance initializer turns each received packet into a hex string and each link change into
 * "link true" or "link false" in a blocking queue. Each test polls that queue with a five-second
 * limit so it can wait for callbacks from other threads. One test connects, writes and disconnects
 * with an earbud attached through EarbudLink. The other connects to an address with nothing
 * attached.
 */
package bluetooth;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.app.ew001.utils.ByteUtils;

import earbuds.Earbud;
import earbuds.EarbudLink;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bt.callback.BtDataListener;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private final BluetoothAdapter adapter = BtHelper.getBluetoothAdapter(RuntimeEnvironment.getApplication());
    /**
     * Blocking, so poll can wait for events delivered asynchronously; on timeout it returns null,
     * which fails the equality check instead of hanging.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BluetoothService spp = new BluetoothService();

    {
        spp.addListener(new BtDataListener() {
            @Override
            public void onDataReceived(byte[] bytes) {
                events.add(ByteUtils.toHex(bytes));
            }

            @Override
            public void onConnectionStateChanged(boolean connected) {
                events.add("link " + connected);
            }
        });
    }

    @Test
    public void sendsAndReceivesBytes() throws Exception {
        Earbud earbud = Earbud.set(1100)[1];
        EarbudLink.attach(earbud, adapter.getRemoteDevice(earbud.classicAddress));

        assertTrue(spp.connect(adapter.getRemoteDevice(earbud.classicAddress)));
        assertEquals("link true", events.poll(5, SECONDS));
        // START of an empty image, which the device answers with "ready".
        assertTrue(spp.write(new byte[]{1, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0}));
        assertEquals("81000000", events.poll(5, SECONDS));
        spp.disconnect();
        assertEquals("link false", events.poll(5, SECONDS));
    }

    @Test
    public void reportsARefusedConnectAsNotConnected() throws Exception {
        // No earbud is attached at this address, yet connect still returns true: the refusal shows
        // up only as the later link-false event, after which writes fail.
        assertTrue(spp.connect(adapter.getRemoteDevice("A0:B1:C2:D3:E4:09")));
        assertEquals("link false", events.poll(5, SECONDS));
        assertFalse(spp.write(new byte[]{1}));
    }
}
