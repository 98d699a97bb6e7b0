/*
 * Walks the start-upgrade screen through its scan and decision paths, with Bluetooth on, coarse
 * location granted and an earbud set built from 1150. A test may change that set before scanning.
 * scan() starts a Radio broadcasting the set, opens the screen and calls pressStart. pressStart
 * skips the firmware check by clearing rescanStarted and sending message 34 straight to
 * scanHandler, then idles eight seconds. Tests read the latest dialog's text, confirm it and idle
 * again to follow each step. The flow ends at the screen it launches, checked with the extras it
 * passes.
 */
package com.app.ew001.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.app.ew001.model.BleScanData;
import com.app.ew001.utils.TargetStore;
import com.bitaxon.app.ew001.wizard.freebuds.R;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import earbuds.Earbud;
import earbuds.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpgradeFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Reassigned in a test before scan() so the Radio is built from the changed set.
     */
    private Earbud[] set;
    private Radio radio;

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Version 1150 appears in the offer dialog as V1.150 against V1.196; tests may replace the
        // set before calling scan().
        set = Earbud.set(1150);
    }

    /** Opens the start screen with the devices on the air and starts a scan. */
    private StartUpgradeActivity scan() {
        radio = new Radio(app, set);
        radio.start();
        StartUpgradeActivity activity = Robolectric.buildActivity(StartUpgradeActivity.class).setup().get();
        pressStart(activity);
        return activity;
    }

    /** What Start does once the firmware check has passed (placeholder images fail it). */
    private static void pressStart(StartUpgradeActivity activity) {
        // rescanStarted is reset and any queued 34 removed before sending, so every press starts
        // from the same state and leaves exactly one message queued.
        ReflectionHelpers.setField(activity, "rescanStarted", false);
        activity.scanHandler.removeMessages(34);
        activity.scanHandler.sendEmptyMessage(34);
        // Eight seconds of main-looper time is what the tests allow for a scan and its verdict
        // before reading the dialog.
        idle(8);
    }

    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static String dialogText() {
        // Fails if the latest dialog has been dismissed; a test that never showed one would hit a
        // null here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }

    private static void confirmDialog() {
        // Clicks the latest dialog's confirm button whether or not it is still showing.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
    }

    @Test
    public void permissionGpsAndBluetoothEachTakeTheirPath() {
        // location refused: the screen explains and leaves on confirm
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        StartUpgradeActivity refused = Robolectric.buildActivity(StartUpgradeActivity.class).setup().get();
        // With location denied, Start asks for the permission instead of scanning; the test plays
        // the system's answer by calling onRequestPermissionsResult with the same request code and
        // a denial.
        pressStart(refused);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        refused.onRequestPermissionsResult(shadowOf(refused).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.location_permissions_disabled), dialogText());
        confirmDialog();
        assertTrue(refused.isFinishing());

        // GPS off: the BLE scan starts once the user confirms
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // GPS off with permission granted: the dialog comes first, and only after confirm and a
        // second of idling is Start disabled, which is how each path here shows that scanning
        // began.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        StartUpgradeActivity gpsOff = Robolectric.buildActivity(StartUpgradeActivity.class).setup().get();
        pressStart(gpsOff);
        assertEquals(app.getString(R.string.open_gps_start_scann), dialogText());
        confirmDialog();
        idle(1);
        assertFalse(gpsOff.findViewById(R.id.start_upgrade_btn).isEnabled());

        // Bluetooth off: the user is asked to switch it on, and the scan starts when they do
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The screen starts ACTION_REQUEST_ENABLE for a result and leaves Start enabled. The
        // adapter is switched on before RESULT_OK is delivered, as the system would do when the
        // user agrees.
        shadowOf(adapter).setEnabled(false);
        StartUpgradeActivity btOff = Robolectric.buildActivity(StartUpgradeActivity.class).setup().get();
        pressStart(btOff);
        ShadowActivity.IntentForResult request = shadowOf(btOff).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertTrue(btOff.findViewById(R.id.start_upgrade_btn).isEnabled());
        shadowOf(adapter).setEnabled(true);
        shadowOf(btOff).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle(1);
        assertFalse(btOff.findViewById(R.id.start_upgrade_btn).isEnabled());
    }

    @Test
    public void bluetoothTurningOffStopsTheScan() {
        StartUpgradeActivity activity = Robolectric.buildActivity(StartUpgradeActivity.class).setup().get();
        pressStart(activity);
        assertFalse(activity.findViewById(R.id.start_upgrade_btn).isEnabled());

        // STATE_TURNING_OFF alone is enough: the running scan stops, the rescan hint appears and
        // Start is enabled again.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rescan_hint).getVisibility());
        assertTrue(activity.findViewById(R.id.start_upgrade_btn).isEnabled());
    }

    @Test
    public void pairsTheEarbudsAndOffersTheUpgrade() {
        StartUpgradeActivity activity = scan();
        // The installed 1150 and the newer 1196 appear as V1.150 and V1.196, followed by the
        // update log text.
        assertEquals(activity.getString(R.string.new_version_description, "V1.150", "V1.196", activity.getString(R.string.new_version_update_log)), dialogText());
        assertEquals(activity.getString(R.string.check_bt_upgrade_version),
                ((TextView) activity.findViewById(R.id.start_upgrade_btn_text)).getText().toString());
    }

    @Test
    public void currentEarbudsGetNoUpdate() {
        // Earbuds already at 1196 get the no-update dialog, and its confirm leaves the screen.
        set = Earbud.set(1196);
        StartUpgradeActivity activity = scan();
        assertEquals(activity.getString(R.string.update_status_no), dialogText());
        confirmDialog();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowBatteryThenWeakSignalAskForARescan() {
        // A battery of 30 on earbud 1 is low enough for the battery dialog. 80 is not, so the
        // second scan passes that check and reaches the signal check, which fails on -75 at earbud
        // 0.
        set[1].battery = 30;
        StartUpgradeActivity activity = scan();
        assertEquals(activity.getString(R.string.headset_battery_low), dialogText());

        // rescan with the battery charged but the left earbud far away
        set[1].battery = 80;
        set[0].rssi = -75;
        // The values are changed before the click so the rescan that confirm starts sees them.
        confirmDialog();
        idle(8);
        assertEquals(activity.getString(R.string.headset_rssi_low), dialogText());
    }

    @Test
    public void sppPathOpensNewOtaActivity() {
        StartUpgradeActivity activity = scan();
        confirmDialog();
        idle(8);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewOtaActivity.class.getName(), next.getComponent().getClassName());
        // assertSame: the screen must pass on the very BluetoothDevice objects the Radio handed
        // out, not equal copies.
        assertSame(radio.classicDevice(set[0]), next.getParcelableExtra("device_left"));
        assertSame(radio.classicDevice(set[1]), next.getParcelableExtra("device_right"));
        assertEquals(false, next.getBooleanExtra("is_ble_ota", true));
        assertEquals(set[1].classicAddress, ((BleScanData) next.getSerializableExtra("device_right_info")).getClassicAddress());
        // The left earbud's classic address is stored through TargetStore before the handover, so
        // it is kept across starts.
        assertEquals(set[0].classicAddress, TargetStore.load());
        assertTrue(activity.isFinishing());
        // The handover must leave classic discovery off.
        assertFalse("classic discovery stopped", adapter.isDiscovering());
    }

    @Test
    public void afterThreeRescansTheTransportFlipsAndBleOpensBleOtaActivity() {
        // Neither earbud offers SPP, so the classic search cannot find them; 140 seconds covers
        // the three rescans, after which the screen gives up, shows the rescan hint and relabels
        // Start.
        set[0].sppCapable = false;
        set[1].sppCapable = false;
        StartUpgradeActivity activity = scan();
        confirmDialog();
        idle(140);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rescan_hint).getVisibility());
        assertEquals(activity.getString(R.string.rescan_device),
                ((TextView) activity.findViewById(R.id.start_upgrade_btn_text)).getText().toString());
        assertTrue(activity.findViewById(R.id.start_upgrade_btn).isEnabled());

        // The next press uses the other transport, so the same earbuds are now reached over BLE
        // and their LE device objects are passed on.
        pressStart(activity);
        confirmDialog();
        idle(8);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BleOtaActivity.class.getName(), next.getComponent().getClassName());
        assertSame(radio.leDevice(set[0]), next.getParcelableExtra("device_left"));
        assertSame(radio.leDevice(set[1]), next.getParcelableExtra("device_right"));
        assertTrue(next.getBooleanExtra("is_ble_ota", false));
    }

    @Test
    public void resultsWithoutNameOrScanRecordArePassedOver() {
        StartUpgradeActivity activity = scan();
        // A result with no scan record and a device without a name; fed to both entry points after
        // the offer dialog is up, it must neither throw nor replace that dialog.
        ScanResult bare = new ScanResult(adapter.getRemoteDevice("00:B1:C2:D3:E4:01"), null, -50, 0);
        activity.onScanResults(Collections.singletonList(bare));
        // Set so the BLE filtering entry point is reached with the bare result as it would be in a
        // BLE scan.
        ReflectionHelpers.setField(activity, "isBleOta", true);
        activity.onBleResultsFiltered(Collections.singletonList(bare));
        assertEquals(activity.getString(R.string.new_version_description, "V1.150", "V1.196", activity.getString(R.string.new_version_update_log)), dialogText());
    }
}
