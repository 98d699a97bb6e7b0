/*
 * Runs the two upgrade screens, BleOtaActivity and NewOtaActivity, end to end against a Radio
 * broadcasting three devices built from 1150. open() gives a screen the extras the start screen
 * would and sets both earbuds' upgradeMode for the chosen transport. run() advances the main
 * looper in 100 ms steps while acting as Android for the services the screen starts and stops, and
 * counts starts per service class. Tests then check the final dialog, that all four progress bars
 * are full and that each device holds its image from the assets. Other tests set fields on a
 * screen and call its callbacks directly.
 */
package com.app.ew001.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.ew001.services.BOtaService;
import com.app.ew001.services.LOtaService;
import com.bitaxon.app.ew001.wizard.freebuds.R;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import earbuds.Earbud;
import earbuds.Radio;

import static com.app.ew001.model.BleScanDataTest.scanned;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, with one controller per class: it is reused for repeated starts
     * and dropped when the service stops, so a later start builds a fresh instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts every start of each class, including starts of a service already running.
     */
    private final Map<String, Integer> starts = new HashMap<>();
    private final Earbud[] set = Earbud.set(1150);
    private Radio radio;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        radio = new Radio(app, set);
        radio.start();
    }

    /** Opens an upgrade screen with the extras the start screen gives it, the earbuds in upgrade mode. */
    private <T extends Activity> T open(Class<T> type, boolean ble) {
        Intent intent = new Intent(app, type)
                .putExtra("device_left", ble ? radio.leDevice(set[0]) : radio.classicDevice(set[0]))
                .putExtra("device_right", ble ? radio.leDevice(set[1]) : radio.classicDevice(set[1]))
                .putExtra("device_left_info", scanned(set[0]))
                .putExtra("device_right_info", scanned(set[1]))
                .putExtra("is_ble_ota", ble);
        // Both earbuds get the value for the chosen transport, 4 for BLE and 1 for SPP; set[2]
        // keeps its own.
        set[0].upgradeMode = set[1].upgradeMode = ble ? 4 : 1;
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the clock in small steps, playing Android's part for the services: each one the screen
     * starts is created and started, each one it stops is destroyed.
     */
    @SuppressWarnings("unchecked")
    private void run(int seconds) throws Exception {
        // Ten 100 ms steps per second, so run(40) is 400 steps.
        for (int i = 0; i < seconds * 10; i++) {
            Intent intent;
            // Stops are handled before starts, so a service stopped and started within one step is
            // destroyed and then rebuilt, not reused.
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                starts.merge(name, 1, Integer::sum);
                if (!services.containsKey(name)) {
                    // create() runs only for a new controller; startCommand runs for every start,
                    // with the step index as start id.
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
                }
                services.get(name).withIntent(intent).startCommand(0, i);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A real one-millisecond pause lets work on other threads progress between steps.
            Thread.sleep(1);
        }
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }

    private static int progress(Activity activity, int id) {
        return ((ProgressBar) activity.findViewById(id)).getProgress();
    }

    private void assertUpgraded(Activity activity) throws Exception {
        assertEquals(activity.getString(R.string.upgrade_success), dialogText());
        // All four bars must be full, the overall one included.
        for (int id : new int[]{R.id.left_progress, R.id.right_progress, R.id.box_progress, R.id.totle_progress}) {
            assertEquals(100, progress(activity, id));
        }
        for (Earbud earbud : set) {
            // The device's received image must match its asset byte for byte; the device name is
            // the failure message.
            assertArrayEquals(earbud.name, image(earbud), earbud.image);
        }
    }

    private byte[] image(Earbud earbud) throws Exception {
        // EWL and EWR pick the left and right images; any other name picks the box image.
        String file = earbud.name.equals("EWL") ? "left" : earbud.name.equals("EWR") ? "right" : "box";
        return app.getAssets().open("bes/ew001_" + file + ".bin").readAllBytes();
    }

    @Test
    public void bleUpgradeEndsInSuccess() throws Exception {
        BleOtaActivity activity = open(BleOtaActivity.class, true);
        run(40);
        assertUpgraded(activity);
        // Either the screen has already finished or the wipe-flash layout is no longer shown; both
        // count as done.
        assertTrue(activity.isFinishing() || !activity.findViewById(R.id.wipe_flash_layout).isShown());
    }

    @Test
    public void sppUpgradeEndsInSuccess() throws Exception {
        NewOtaActivity activity = open(NewOtaActivity.class, false);
        run(40);
        assertUpgraded(activity);
    }

    @Test
    public void anEarbudFailingTwiceBeforeAnyProgressEndsInItsErrorDialog() throws Exception {
        set[0].neverAcks = true;
        BleOtaActivity activity = open(BleOtaActivity.class, true);
        run(100);
        // Exactly two LOtaService starts: the failing earbud is tried a second time before the
        // left-earbud error dialog is shown.
        assertEquals(2, (int) starts.get(LOtaService.class.getName()));
        assertEquals(activity.getString(R.string.left_headset_upgrade_error_pls_retry_later), dialogText());
    }

    @Test
    public void backAsksBeforeLeavingUntilEveryPartHasEnded() throws Exception {
        BleOtaActivity activity = open(BleOtaActivity.class, true);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.ota_exit_tips), dialogText());
        // Cancel keeps the screen open; once the upgrade has run, back leaves without asking.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        run(40);
        activity.onBackPressed();
        run(1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEarbudLeftAtItsOldVersionFailsTheCheck() throws Exception {
        set[1].keepsOldVersion = true;
        BleOtaActivity activity = open(BleOtaActivity.class, true);
        run(40);
        // Only earbud 1, passed as device_right, keeps its old version, so only the right-earbud
        // error is expected.
        assertEquals(activity.getString(R.string.right_headset_upgrade_error_pls_retry_later), dialogText());
    }

    @Test
    public void aBoxFailingBeforeAnyProgressIsSearchedForAgain() throws Exception {
        set[2].neverAcks = true;
        open(BleOtaActivity.class, true);
        ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        boolean searchedAgain = false;
        // Up to 90 one-second runs, stopping early once the search is seen. The last advertising
        // data is read only after at least one request, so a null request means nothing has been
        // advertised yet.
        for (int i = 0; i < 90 && !searchedAgain; i++) {
            run(1);
            byte[] request = advertiser.getAdvertisementRequestCount() == 0 ? null
                    : advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0xFFFF);
            searchedAgain = starts.containsKey(BOtaService.class.getName()) && request != null && request[0] == 2;
        }
        assertTrue(searchedAgain);
    }

    @Test
    public void aBoxFoundByClassicDiscoveryGivesWayToAStrongerOne() {
        NewOtaActivity activity = open(NewOtaActivity.class, false);
        // Forced true so the found-device callback is taken as it is once the earbuds are done.
        ReflectionHelpers.setField(activity, "headsetUpgradeDone", true);
        BluetoothDevice stronger = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A0:B1:C2:D3:E4:09");
        shadowOf(stronger).setName("EWB");
        activity.onSppDeviceFound(radio.classicDevice(set[2]), -55);
        // -45 is stronger than -55, so the second device, named EWB, replaces the first as
        // boxDevice.
        activity.onSppDeviceFound(stronger, -45);
        assertSame(stronger, ReflectionHelpers.getField(activity, "boxDevice"));
    }

    @Test
    public void theVersionCheckPassesOverAResultWithoutScanRecord() {
        ScanResult bare = new ScanResult(radio.leDevice(set[0]), null, -50, 0);
        BleOtaActivity ble = open(BleOtaActivity.class, true);
        // Each screen is put past its box phase start (boxPhaseDone on BLE, boxPhaseStarted on
        // SPP) and then given a result without a scan record; neither may finish because of it.
        ReflectionHelpers.setField(ble, "boxPhaseDone", true);
        ble.onScanResults(Collections.singletonList(bare));
        NewOtaActivity spp = open(NewOtaActivity.class, false);
        ReflectionHelpers.setField(spp, "boxPhaseStarted", true);
        spp.onScanResults(Collections.singletonList(bare));
        assertTrue(!ble.isFinishing() && !spp.isFinishing());
    }
}
