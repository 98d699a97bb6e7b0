/*
 * Drives LOtaService, ROtaService and BOtaService end to end against EarbudLink. Each test
 * attaches an Earbud to the chosen address and starts the service with the extras it reads. It
 * then advances the main looper until the service broadcasts over or failed. A local receiver,
 * registered before each test, records every broadcast as part and event, with progress appended,
 * so tests can assert on the order of events. Uploaded images are compared byte for byte with the
 * assets.
 */
package com.app.ew001.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import bluetooth.BtHelper;

import earbuds.Earbud;
import earbuds.EarbudLink;
import earbuds.ShadowEarbudDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class OtaServiceTest {
    /**
     * Prefix of every broadcast action; the receiver strips it, leaving for example "left.over".
     */
    private static final String ACTION = "com.onemore.app.smartheadset.android.ota.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts as "left.pro42", "left.over", "left.failed". */
    private final List<String> events = new ArrayList<>();
    /** The foreground notification of the last upload. */
    private Notification foreground;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String part : new String[]{"left", "right", "box"}) {
            for (String end : new String[]{"pro", "over", "failed"}) {
                filter.addAction(ACTION + part + "." + end);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String event = intent.getAction().substring(ACTION.length());
                // A progress broadcast carries its percentage in the "progress" extra; a missing
                // extra shows as "left.pro-1".
                events.add(event.endsWith("pro") ? event + intent.getIntExtra("progress", -1) : event);
            }
        }, filter);
    }

    /** Starts the service as the upgrade screens do. */
    private ServiceController<? extends OtaService> start(Class<? extends OtaService> type, Earbud earbud, boolean ble,
            String binPath) {
        // Clears events from an earlier upload in the same test, because run and last look only at
        // the newest entry.
        events.clear();
        BluetoothDevice device = BtHelper.getBluetoothAdapter(app).getRemoteDevice(ble ? earbud.bleAddress : earbud.classicAddress);
        // Must come before the service starts, so that EarbudLink already serves that address when
        // the service connects.
        EarbudLink.attach(earbud, device);
        Intent intent = new Intent(app, type).putExtra("ota_device_name", device).putExtra("is_ble_ota", ble)
                .putExtra("bin_path", binPath);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Runs the clock until over or failed is broadcast (or 1000 steps pass). */
    private void run(long stepMs) throws InterruptedException {
        // At most 1000 steps: 20 s of looper time with 20 ms steps, or 500 s with 500 ms steps.
        for (int i = 0; i < 1000 && !(last().endsWith("over") || last().endsWith("failed")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            // The short real sleep lets work running on other threads advance between clock steps.
            Thread.sleep(2);
        }
    }

    private void upload(Class<? extends OtaService> type, Earbud earbud, boolean ble, String binPath, long stepMs)
            throws InterruptedException {
        ServiceController<? extends OtaService> controller = start(type, earbud, ble, binPath);
        run(stepMs);
        // Read before destroy, while the controller still holds the running service.
        foreground = shadowOf(controller.get()).getLastForegroundNotification();
        controller.destroy();
    }

    private String last() {
        // The empty string keeps run's endsWith checks false until the first broadcast arrives.
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void eachServiceUploadsItsImageOverBle() throws Exception {
        String[] parts = {"left", "right", "box"};
        List<Class<? extends OtaService>> types = Arrays.asList(LOtaService.class, ROtaService.class, BOtaService.class);
        Earbud[] earbuds = Earbud.set(1100);
        for (int i = 0; i < 3; i++) {
            upload(types.get(i), earbuds[i], true, null, 20);

            // EarbudLink sets image only after it has taken every byte and the CRC32 matches the
            // one the service announced.
            assertArrayEquals(asset("bes/ew001_" + parts[i] + ".bin"), earbuds[i].image);
            assertEquals(parts[i] + ".pro0", events.get(0));
            // More than three events means at least one progress step between 0 and 100.
            assertTrue(events.size() > 3);
            assertEquals(parts[i] + ".pro100", events.get(events.size() - 2));
            assertEquals(parts[i] + ".over", last());
            assertNotNull(foreground);
        }
    }

    @Test
    public void sppUploadSendsADroppedPacketAgain() throws Exception {
        Earbud left = Earbud.set(1100)[0];
        // Packets 0 to 2 are taken, packet 3 is dropped once, and packets 4 to 7 are ignored as
        // out of order. The acknowledgement due after packet 7 reports 3 taken, so the image
        // matches only if the service resends from packet 3.
        left.dropsPacket = 3;

        // false selects the classic address and so the RFCOMM link.
        upload(LOtaService.class, left, false, null, 20);

        assertArrayEquals(asset("bes/ew001_left.bin"), left.image);
        assertEquals("left.over", last());
    }

    @Test
    public void refusedUnansweredOrUnreadableImageFails() throws Exception {
        Earbud[] earbuds = Earbud.set(1100);
        earbuds[0].refusesImage = true;
        earbuds[1].neverAcks = true;

        upload(LOtaService.class, earbuds[0], true, null, 20);
        assertEquals("left.failed", last());
        // With no reply ever coming, 500 ms steps let 1000 steps cover far more looper time.
        upload(ROtaService.class, earbuds[1], false, null, 500);
        assertEquals("right.failed", last());
        upload(BOtaService.class, earbuds[2], true, app.getFilesDir() + "/missing.bin", 20);
        assertEquals("box.failed", last());
        assertNull(earbuds[0].image);
        assertNull(earbuds[1].image);
    }

    @Test
    public void stoppingTheServiceDropsTheLink() throws Exception {
        Earbud left = Earbud.set(1100)[0];
        left.neverAcks = true;
        ServiceController<? extends OtaService> controller = start(LOtaService.class, left, true, null);
        ShadowEarbudDevice device = Shadow.extract(controller.get().device);
        // Waits in real time, about 2 s at most, for the service to open a GATT client; neverAcks
        // keeps the upload from finishing in the meantime.
        for (int i = 0; i < 1000 && device.getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(2);
        }

        controller.destroy();

        assertTrue(shadowOf(device.getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void aStickyRestartWithoutIntentStopsTheService() {
        for (Class<? extends OtaService> type : Arrays.asList(LOtaService.class, ROtaService.class, BOtaService.class)) {
            OtaService service = Robolectric.buildService(type).create().get();
            // A null intent with START_FLAG_RETRY must be answered with START_NOT_STICKY and a
            // self-stop, for each of the three services.
            assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1));
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }
}
