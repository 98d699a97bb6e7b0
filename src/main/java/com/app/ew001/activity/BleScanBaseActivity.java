/*
 * Abstract base activity that runs two kinds of Bluetooth discovery, classic SPP scans through
 * SppScanner and BLE scans through the compat BLE scanner, and reports what it finds to subclasses
 * through empty hook methods. A scan starts at requestLocationAndScan, which checks coarse
 * location permission, then GPS for BLE, then whether Bluetooth is on, and finally posts a start
 * task to the shared scanHandler. Each start task schedules its matching stop task scanTimeout
 * milliseconds later. The sppScanning and bleScanning flags make repeated starts and stops
 * harmless. BLE batches pass through filterScanResults, and subclasses supply initViews and
 * initData, which run from setContentView.
 */
package com.app.ew001.activity;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import bt.base.SppScanner;
import bt.callback.BtConnectionListener;

import com.app.ew001.model.BleScanData;
import com.app.ew001.utils.ByteUtils;
import com.app.ew001.utils.Logger;
import com.app.ew001.utils.ScanHelper;
import com.app.ew001.views.ConfirmDialog;
import com.app.statusbar.StatusBarUtils;
import com.bitaxon.app.ew001.wizard.freebuds.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public abstract class BleScanBaseActivity extends AppCompatActivity {
    protected static int minRssi = -60;
    protected static int maxRssi = 60;

    protected Toolbar toolbar;

    /**
     * Read in onCreate before super.onCreate, so a subclass must set it in a field initializer or
     * constructor for it to take effect.
     */
    protected boolean landscape = false;
    /**
     * Chooses between the black and white translucent status bar colours in
     * setStatusBarTransparent.
     */
    protected boolean darkTheme = false;
    /**
     * Set first thing in onDestroy; setContentView checks it so a late call does not run initViews
     * or initData.
     */
    protected boolean destroyed = false;

    /**
     * The handler refers to the activity only weakly, and a message that arrives after the
     * activity has been collected is dropped.
     */
    public static class ScanHandler extends Handler{
        private WeakReference<BleScanBaseActivity> activityRef;

        public ScanHandler(BleScanBaseActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BleScanBaseActivity activity = activityRef.get();
            if(activity != null){
                // what 31 finishes the activity, 22 and 23 go to the two advertising hooks, and
                // every other code goes to onHandlerMessage.
                if(31 == msg.what){
                    activity.finish();
                }else if(22 == msg.what){
                    activity.onStopAdvertisingMessage();
                }else if(23 == msg.what){
                    activity.onResetAdvertisingMessage();
                }else{
                    activity.onHandlerMessage(msg);
                }
            }
        }
    }

    /**
     * All scan start and stop runnables run on this one handler, so the scanning flags are only
     * changed on the thread that created the activity.
     */
    public ScanHandler scanHandler = new ScanHandler(this);

    private ScanHelper deviceHelper;

    /**
     * Created lazily; registerBleListener in onCreate is the first caller.
     */
    private ScanHelper getDeviceHelper(){
        if(deviceHelper == null){
            deviceHelper = new ScanHelper();
        }
        return deviceHelper;
    }

    protected LocalBroadcastManager localBroadcastManager;

    public void onHandlerMessage(Message msg) {
    }

    public void onStopAdvertisingMessage() {
    }

    public void onResetAdvertisingMessage() {
    }

    public void onBondedDevices(List<BluetoothDevice> bondedDevices){

    }

    private SppScanner sppScanner;
    private BluetoothLeScannerCompat bleScanner;

    /**
     * Created lazily. startBleScan also uses this scanner's adapter to check whether Bluetooth is
     * on, and onDestroy releases it only if it was ever created.
     */
    private SppScanner getSppScanner(){
        if(sppScanner == null){
            sppScanner = new SppScanner(this);
        }
        return sppScanner;
    }

    private BluetoothLeScannerCompat getBleScanner(){
        if(bleScanner == null){
            bleScanner = BluetoothLeScannerCompat.getScanner();
        }
        return bleScanner;
    }

    /**
     * If the adapter is off, the delay is not kept: the user is asked to enable Bluetooth with
     * request code 541, and onActivityResult posts sppStartTask at once on success. A delay of 0
     * posts immediately.
     */
    private void startSppScan(long delay){
        Logger.log("startSppScan========== ");
        if(getSppScanner().getAdapter().isEnabled()){
            if(delay == 0){
                scanHandler.post(sppStartTask);
            }else{
                scanHandler.postDelayed(sppStartTask,delay);
            }
        }else{
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),541);
        }
    }

    /**
     * Case-insensitive substring test; blank names give false. For example, "Buds-OTA" gives true.
     */
    protected boolean isOtaName(String devName){
        if(ByteUtils.isBlank(devName)){
            return false;
        }
        return devName.toLowerCase().contains("ota");
    }

    /**
     * Both substrings must be present regardless of case, so "OTA_SPP_R" gives true and "OTA_BLE"
     * gives false.
     */
    protected boolean isOtaSppName(String devName){
        if(ByteUtils.isBlank(devName)){
            return false;
        }
        return devName.toLowerCase().contains("ota") && devName.toLowerCase().contains("spp");
    }

    /**
     * The SPP test runs first. A classic or unknown-type device whose name holds both "ota" and
     * "spp" goes to onSppDeviceFound, while an unknown-type device named with "ota" alone falls
     * through to onBleDeviceFound.
     */
    BtConnectionListener sppCallback = new BtConnectionListener() {
        @Override
        public void onStart() {
            Logger.log("callbackSpp onScanStart ");
        }

        @Override
        public void onDataReceived(BluetoothDevice device, int rssi, byte[] scanData) {
            if(isSppOtaDevice(device,scanData)){
                onSppDeviceFound(device,rssi);
            }else if(isBleOtaDevice(device,scanData)){
                onBleDeviceFound(device,rssi);
            }
        }

        @Override
        public void onStop() {
            Logger.log("onScanFinish ");
            // The scanner stopped by itself here, so the pending stop task is removed before the
            // flag is cleared. That lets the next start task begin a fresh scan.
            scanHandler.removeCallbacks(sppStopTask);
            onSppScanStop();
            sppScanning = false;
        }
    };

    private boolean sppScanning = false;

    /**
     * Does nothing while a scan is running. Any earlier stop task is removed before a new one is
     * posted, so at most one is pending. A negative scanTimeout leaves the scan running until it
     * is stopped explicitly.
     */
    private Runnable sppStartTask = new Runnable() {
        @Override
        public void run() {
            if(!sppScanning){
                onSppScanStart();
                getSppScanner().startScan(sppCallback);
                sppScanning = true;
                if(scanTimeout >= 0){
                    scanHandler.removeCallbacks(sppStopTask);
                    scanHandler.postDelayed(sppStopTask,scanTimeout);
                }
            }
        }
    };

    /**
     * Posted rather than run directly, so anything already queued on scanHandler, such as an
     * earlier start task, runs before the stop.
     */
    public void stopSppScanDelayed(){
        scanHandler.post(sppStopTask);
    }

    /**
     * Milliseconds, shared by SPP and BLE scans and read each time a start task runs. With 20000,
     * a scan started at t is stopped at t+20 s.
     */
    public long scanTimeout = 20000;
    /**
     * Acts only while sppScanning is set, so extra posts, such as the ones from onDestroy, are
     * harmless.
     */
    private Runnable sppStopTask = new Runnable() {
        @Override
        public void run() {
            if(sppScanning){
                getSppScanner().stopScan();
                onSppScanStop();
                sppScanning = false;
            }
        }
    };

    public void onSppDeviceFound(BluetoothDevice dev, int rssi){

    }

    protected boolean useToolbar = true;

    public void onSppScanStart(){

    }

    public void onSppScanStop(){

    }

    /**
     * Both fields are read only by matchesFilter. The empty default accepts every address, and
     * -100 lets through almost any signal.
     */
    public String nameFilter = "";
    public int rssiThreshold = -100;

    protected boolean sppPending = false;
    protected boolean resumeFlag = false;

    /**
     * useBleScan picks the BLE path, which also checks GPS, or the SPP path. If permission is
     * granted later from the dialog, the same path runs.
     */
    public void requestLocationAndScan(boolean useBleScan){
        if (Nammu.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (useBleScan) {
                startBleScanWithGpsCheck(0);
            }else{
                startSppScan(0);
            }
        } else {
            Nammu.askForPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    if (useBleScan) {
                        startBleScanWithGpsCheck(0);
                    }else{
                        startSppScan(0);
                    }
                }

                @Override
                public void permissionRefused() {
                    showLocationPermissionDenied();
                }
            });
        }
    }

    /**
     * When the GPS provider is off, the user is only told about it. Confirm still starts the BLE
     * scan without GPS, and cancel starts nothing.
     */
    private void startBleScanWithGpsCheck(long delayTime){
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isGpsEnabled) {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);

            confirmDialog.setContent(getString(R.string.open_gps_start_scann), getString(R.string.confirm), getString(R.string.cancel));
            confirmDialog.hideExtras();
            confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    startBleScan(delayTime);
                }

                @Override
                public void onCancel() {

                }
            });
            confirmDialog.show();
        } else {
            startBleScan(delayTime);
        }
    }

    /**
     * Runs only on API 23 and above, and only when shouldShowRequestPermissionRationale returns
     * false. The dialog's confirm button finishes the activity, and cancel leaves it open.
     */
    private void showLocationPermissionDenied(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Logger.log("shouldShowRequestPermissionRationale = false");
                ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.setContent(getString(R.string.location_permissions_disabled), getString(R.string.confirm), getString(R.string.to_open_gps));
                confirmDialog.hideExtras();
                confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                confirmDialog.show();
            }
        }
    }

    public boolean matchesFilter(ScanResult scanEntry){
        // A positive rssiThreshold turns the signal check off; otherwise the entry's RSSI must be
        // at least the threshold, which defaults to -100. The name filter is matched against the
        // device address, not its name.
        if(this.rssiThreshold > 0 || scanEntry.getRssi() >= this.rssiThreshold){
            if(ByteUtils.isEmpty(this.nameFilter)){
                return true;
            }
            String formatFilter = this.nameFilter;
            if(scanEntry.getDevice().getAddress().contains(formatFilter)){
                return true;
            }
            // Tried in order: an exact substring, then case-insensitive, then with colons removed.
            // For example, the filter "aabbcc" misses "AA:BB:CC:11:22:33" in the first two tries
            // but matches "AABBCC112233" in the third.
            String address = scanEntry.getDevice().getAddress().toUpperCase();
            formatFilter = formatFilter.toUpperCase();
            if(address.contains(formatFilter)){
                return true;
            }
            address = address.replace(":","");
            formatFilter = formatFilter.replace(":","");
            if(address.contains(formatFilter)){
                return true;
            }
        }
        return false;
    }

    /**
     * Decided by device type and name alone. LE, dual and unknown types qualify when named with
     * "ota"; classic devices never do.
     */
    protected boolean isBleOtaDevice(BluetoothDevice dev,byte[] scanData){
        if(dev == null){
            return false;
        }
        if(dev.getType() == BluetoothDevice.DEVICE_TYPE_LE ||
                dev.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN ||
                dev.getType() == BluetoothDevice.DEVICE_TYPE_DUAL){
            if(ByteUtils.isNotEmpty(dev.getName()) && isOtaName(dev.getName())){
                return true;
            }
        }else{
            return false;
        }
        return false;
    }

    public void onBleDeviceFound(BluetoothDevice dev, int rssi){

    }

    /**
     * When both are non-null, filterScanResults also accepts devices whose address matches either
     * one after its first two characters.
     */
    protected BleScanData pairLeftDevice;
    protected BleScanData pairRightDevice;

    private boolean bleScanning = false;
    private boolean bleRegistered = false;

    /**
     * Uses request code 124 when Bluetooth is off; onActivityResult then posts bleStartTask
     * without the original delay.
     */
    private void startBleScan(long delayTime){
        if(getSppScanner().getAdapter().isEnabled()){
            if(delayTime == 0){
                scanHandler.post(bleStartTask);
            }else{
                scanHandler.postDelayed(bleStartTask, delayTime);
            }
        }else{
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 124);
        }
    }

    /**
     * Because a report delay is set, results arrive in onBatchScanResults. onScanResult only logs,
     * so every filtering and hook call comes from the batch path.
     */
    private ScanCallback bleCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            Logger.log("onBleScanFailed ");
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Logger.log("BleScan","onBleScanResult "+result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            filterScanResults(results);
        }
    };

    private Runnable bleStartTask = new Runnable() {
        @Override
        public void run() {
            if(!bleScanning){
                // The 1000 ms report delay makes results arrive as one-second batches.
                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setUseHardwareBatchingIfSupported(true)
                        .setReportDelay(1000L).build();
                // No scanner-side filters, so every advertiser is reported and all selection
                // happens in filterScanResults.
                List<ScanFilter> filters = new ArrayList<>();

                getBleScanner().startScan(filters, scanSettings, bleCallback);

                onBleScanStarted();

                bleScanning = true;

                if(scanTimeout >= 0){
                    scanHandler.removeCallbacks(bleStopTask);
                    scanHandler.postDelayed(bleStopTask,scanTimeout);
                }
            }
        }
    };

    public void onBleScanStarted(){

    }

    public void stopBleScanDelayed(){
        scanHandler.post(bleStopTask);
    }

    /**
     * Acts only while bleScanning is set; it stops the scan with the same callback object that
     * started it.
     */
    private Runnable bleStopTask = new Runnable() {
        @Override
        public void run() {
            if (bleScanning) {
                getBleScanner().stopScan(bleCallback);

                Logger.log("stopBleScanRun ---------- ");

                onBleScanStopped();

                bleScanning = false;
            }
        }
    };

    public void onBleScanStopped(){

    }

    /**
     * Only classic and unknown types qualify, so a dual-mode device is never an SPP candidate even
     * with a matching name.
     */
    protected boolean isSppOtaDevice(BluetoothDevice dev,byte[] scanData){
        if(dev == null){
            return false;
        }
        if(dev.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC ||
                dev.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN){
            if(ByteUtils.isNotEmpty(dev.getName()) && isOtaSppName(dev.getName())){
                return true;
            }
        }else{
            return false;
        }
        return false;
    }

    /**
     * A null batch returns without calling any hook. An empty batch still calls all four hooks,
     * each with an empty list.
     */
    private void filterScanResults(List<ScanResult> results){
        if(results == null)
            return ;
        // totalDevices gets every device in the batch; otaDevices and otaResults stay parallel,
        // holding the same entries at the same positions.
        List<BluetoothDevice> totalDevices = new ArrayList<>();
        List<BluetoothDevice> otaDevices = new ArrayList<>();
        List<ScanResult> otaResults = new ArrayList<>();
        for(int index = 0; index < results.size(); index++){
            totalDevices.add(results.get(index).getDevice());
            String devName = results.get(index).getDevice().getName();
            // If the device reports no name, the scan record's name is used so that the OTA name
            // test can still match.
            if(ByteUtils.isEmpty(devName)){
                if(results.get(index).getScanRecord() != null){
                    devName = results.get(index).getScanRecord().getDeviceName();
                }
            }

            // OTA name, or an address that differs from a known device only in its first two characters
            if(results.get(index) != null && results.get(index).getDevice() != null && ByteUtils.isNotEmpty(devName) &&
                    isOtaName(devName) || pairLeftDevice != null && pairRightDevice != null &&
                    (!pairLeftDevice.getBleAddress().toLowerCase().equals(results.get(index).getDevice().getAddress().toLowerCase()) &&
                            pairLeftDevice.getBleAddress().toLowerCase().substring(2).equals(results.get(index).getDevice().getAddress().toLowerCase().substring(2)) ||
                            !pairRightDevice.getBleAddress().toLowerCase().equals(results.get(index).getDevice().getAddress().toLowerCase()) &&
                                    pairRightDevice.getBleAddress().toLowerCase().substring(2).equals(results.get(index).getDevice().getAddress().toLowerCase().substring(2)))){
                // && binds tighter than ||, so the address branch is taken only when both
                // pairLeftDevice and pairRightDevice are set. For example, an earbud at
                // "AA:BB:CC:DD:EE:FF" admits "AC:BB:CC:DD:EE:FF" but not itself.
                otaDevices.add(results.get(index).getDevice());
                otaResults.add(results.get(index));
            }
        }

        // Hooks fire in a fixed order: the selected results, the selected devices, all devices,
        // then the raw batch.
        onBleResultsFiltered(otaResults);
        onBondedDevices(otaDevices);
        onFilteredDevices(totalDevices);
        onScanResults(results);
    }

    public void onBleResultsFiltered(List<ScanResult> results){

    }

    public void onFilteredDevices(List<BluetoothDevice> devices){

    }

    public void onScanResults(List<ScanResult> results){

    }

    /**
     * Called from setContentView before the toolbar is set up and before initData, so initData can
     * use the views it finds.
     */
    protected abstract void initViews();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Nammu is initialised before anything can check permissions through it.
        Nammu.init(getApplicationContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(landscape?
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Creates the scan helper and registers this activity with it before the layout is set.
        registerBleListener();
        IntentFilter intent = new IntentFilter();
        intent.addAction("download.task.Listener.onStart");
        intent.addAction("download.task.Listener.onProgress");
        intent.addAction("download.task.Listener.onStop");
        intent.addAction("download.task.Listener.onError");
        intent.addAction("download.task.Listener.onSuccess");

        super.onCreate(savedInstanceState);
    }

    /**
     * Only this int overload is overridden. When useToolbar is true, the layout must contain
     * R.id.toolbar, because setupToolbar uses it without a null check.
     */
    @Override
    public void setContentView(final int resId) {
        super.setContentView(resId);
        if (destroyed) return;
        initViews();
        if (useToolbar) {
            setupToolbar();
            setStatusBarTransparent();
        }
        initData();
    }

    /**
     * On API 21 and above, the layout draws behind the status bar, and the API 23 branch replaces
     * the visibility flags to add a light status bar. On API 19 and 20, only the translucent flag
     * is set on the window attributes.
     */
    protected void setStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags((WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION));
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                );
            }
            StatusBarUtils.applyStatusBarColor(this, ContextCompat.getColor(this, darkTheme ? R.color.tranparent_black : R.color.tranparent_white));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bits;
        }
    }

    /**
     * The toolbar gets an empty title and a fully transparent background, and the up button is
     * hidden.
     */
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle("");

        toolbar.getBackground().setAlpha(0);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Asks only when the permission is missing; both answers are ignored.
     */
    public void requestWakeLock() {
        if (!Nammu.checkPermission(Manifest.permission.WAKE_LOCK)) {
            Nammu.askForPermission(this, Manifest.permission.WAKE_LOCK, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                }

                @Override
                public void permissionRefused() {
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding to Nammu is what makes the PermissionCallback passed in
        // requestLocationAndScan fire.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(541 == requestCode){
            // The start task is posted at once, whatever delay was first asked for.
            if(RESULT_OK == resultCode){
                scanHandler.post(sppStartTask);
            }
        }else if(124 == requestCode){
            // As with 541, the BLE start task is posted without delay, and a refusal to enable
            // Bluetooth starts nothing.
            if(RESULT_OK == resultCode){
                scanHandler.post(bleStartTask);
            }
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        unregisterBleListener();
        // A queued SPP start is removed so it cannot begin a scan after destruction. The stop
        // tasks are then posted and run later on scanHandler, guarded by the scanning flags.
        scanHandler.removeCallbacks(sppStartTask);
        stopSppScanDelayed();
        stopBleScanDelayed();
        if(sppScanner != null){
            sppScanner.release();
        }
        if(resumeFlag){
            resumeFlag = false;
        }
        super.onDestroy();
    }

    /**
     * Hands this activity to the lazily created ScanHelper and marks the listener as registered;
     * onDestroy undoes it through unregisterBleListener.
     */
    public void registerBleListener(){
        bleRegistered = true;
        getDeviceHelper().register(this);
    }

    public void unregisterBleListener(){
        bleRegistered = false;
        getDeviceHelper().unregister();
    }

}
