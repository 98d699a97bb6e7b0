/*
 * Runs a firmware upgrade of a left earbud, a right earbud and a box from one screen, with each
 * transfer done by its own service started through an intent. The services report progress,
 * completion and failure as local broadcasts, and the receiver turns these into stage changes and
 * delayed handler messages. Almost all sequencing runs through numbered messages on the inherited
 * scanHandler: 18, 19 and 20 start the services, 6, 7 and 8 settle failures after a 5 second
 * grace, 26 to 30 advertise so an earbud can be found or retried, and 16 and 17 search for the box
 * once both earbuds are done. Stage ints, percent fields and sending flags are shared by the
 * receiver, the scan callbacks and the handler. After the box finishes, a BLE scan reads back both
 * earbuds' versions before the final result dialog.
 */
package com.app.ew001.activity;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import bluetooth.BtHelper;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.app.ew001.application.Ew001Application;
import com.app.ew001.model.BleScanData;
import com.app.ew001.services.BOtaService;
import com.app.ew001.services.LOtaService;
import com.app.ew001.services.ROtaService;
import com.app.ew001.utils.AdvertiseHelper;
import com.app.ew001.utils.ByteUtils;
import com.app.ew001.utils.Logger;
import com.app.ew001.views.ConfirmDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * scanHandler, destroyed, localBroadcastManager, minRssi and scanTimeout are used here without
 * being declared, so they are inherited from BleScanBaseActivity, as are the scan callbacks this
 * class overrides.
 */
public class BleOtaActivity extends BleScanBaseActivity {

    /**
     * The view fields from here down to resultText are assigned in initViews and updated from the
     * receiver and handler callbacks.
     */
    public ProgressBar leftProgressBar;

    public TextView leftProgressText;

    public ProgressBar rightProgressBar;

    public TextView rightProgressText;

    public ProgressBar boxProgressBar;

    public TextView boxProgressText;

    public TextView durationText;

    public TextView bleTypeText;

    private TextView wipeFlashTimeText;

    private View wipeFlashLayout;

    public ProgressBar totalProgressBar;

    public TextView totalProgressText;

    private TextView resultText;

    /**
     * Set by ButterKnife.bind in setContentView and released in onDestroy.
     */
    private Unbinder unbinder;
    /**
     * Acquired in setContentView through setWakeLockHeld(true) and released in onDestroy, so the
     * CPU keeps running for the whole upgrade.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Both info objects come from intent extras; advertise payloads are built from them, and
     * onScanResults reads their BLE addresses to find the earbuds again after the upgrade.
     */
    private BleScanData leftDeviceInfo;
    private BleScanData rightDeviceInfo;
    /**
     * Taken from intent extras and possibly null; a missing right earbud can be found later by
     * onBleResultsFiltered, and the box reference is cleared and searched for again once both
     * earbuds are done.
     */
    private BluetoothDevice leftDevice;
    private BluetoothDevice rightDevice;
    private BluetoothDevice boxDevice;
    private AdvertiseHelper otaHelper;
    /**
     * A path is added to the service intent only when it is non-empty; otherwise the service gets
     * no "bin_path" extra.
     */
    private String leftBinPath;
    private String rightBinPath;
    private String boxBinPath;
    /**
     * Start time for the elapsed-time label refreshed by message 2; a value of 0 or less hides the
     * time.
     */
    public long   startTimeMillis;
    // Stage per device: 0 idle, 1 started, 2 failed before any progress, 3 restarted, 4 failed, 5 done
    private int leftStage = 0;
    private int rightStage = 0;
    private int boxStage = 0;
    /**
     * -1 means no progress has been received yet; checks use "<= 0", so 0 and -1 both count as no
     * progress, while the receiver itself only acts on values above 0.
     */
    private int leftPercent = -1;
    private int rightPercent = -1;
    private int boxPercent = -1;
    /**
     * Set when a failed broadcast arrives; a progress broadcast during the 5 second grace clears
     * it and cancels the pending message 6, 7 or 8.
     */
    private boolean leftErrorPending = false;
    private boolean rightErrorPending = false;
    private boolean boxErrorPending = false;
    /**
     * Weights for the combined progress bar, 2344 in total; with left at 50 and the others at 0,
     * the total is 47650 / 2344 = 20 after integer division.
     */
    private int leftWeight = 953;
    private int rightWeight = 953;
    private int boxWeight = 438;
    /**
     * True while a transfer is thought to be running: set when a service is started or the first
     * progress arrives, and cleared at 100%, on done and on failed; boxSending also blocks the box
     * search.
     */
    private boolean leftSending = false;
    private boolean rightSending = false;
    private boolean boxSending = false;
    /**
     * Counted down by message 3 every 3 seconds; from 20 it reaches -1 after 21 ticks, about 63
     * seconds, and then the wipe-flash layout is hidden.
     */
    private int countdownSeconds = 20;
    /**
     * Once true, onHandlerMessage still calls super but skips its own switch, so every numbered
     * step below stops; set by showErrorDialog and by the failure branch of showResultDialog.
     */
    private boolean upgradeFinished = false;
    /**
     * Lower-cased address to scan result for records that carry the marker checked in
     * onScanResults; it is private and never cleared, so a record stays until a newer one for the
     * same address replaces it.
     */
    private Map<String, ScanResult> scanResultMap = new HashMap<String, ScanResult>();
    /**
     * Last RSSI per lower-cased address, used to keep the strongest box candidate.
     */
    private Map<String, Integer> rssiByAddress = new HashMap<>();

    /**
     * Guards advertiseBoxData so a running advertisement is not started twice; cleared by
     * stopAdvertising and by the onStartFailure codes that produce a description.
     */
    private boolean advertising = false;

    private boolean reservedFlag = false ;
    private boolean auxiliaryFlag = false ;
    /**
     * Kept so that a second show request is ignored while the same dialog is still on screen.
     */
    private ConfirmDialog overDialog;
    private ConfirmDialog errorDialog;
    /**
     * Set once both earbuds' records are read with matching battery levels, which ends the
     * version-check rescans.
     */
    private boolean versionChecked = false;
    /**
     * Stops the same retry message, 26, 27 or 28, from being queued twice; the matching start
     * method resets it, so a later failure can retry again.
     */
    private boolean leftRetryStarted = false;
    private boolean rightRetryStarted = false;
    private boolean boxRetryStarted = false;
    /**
     * Set by message 21; together with upgradeEnded it stops message 2 from rescheduling the
     * timer.
     */
    private boolean timeoutElapsed = false;
    private boolean headsetReady = false; // Whether left and right OTA is completed and box OTA starts
    private boolean boxPhaseDone = false; // Box OTA finished, final version check pending
    private boolean upgradeEnded = false;
    /**
     * Read from the intent in onCreate; it picks BLE or SPP scanning and is passed to each service
     * as "is_ble_ota".
     */
    private boolean isBleOta = true;

    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After an exit is confirmed, destroyed is set, so broadcasts that arrive later are
            // dropped.
            if (destroyed) {
                return;
            }
            String action = intent.getAction();
            // A missing extra gives -1, so done and failed broadcasts, which carry no progress,
            // take the second switch.
            int progress = intent.getIntExtra("progress", -1);

            if (ByteUtils.isEmpty(action)) {
                return;
            }
            // A progress action with progress 0 also takes the else branch, where no case matches
            // it, so it is ignored.
            if (progress > 0) {
                // Upgrade progress
                switch (action) {
                    case "com.onemore.app.smartheadset.android.ota.left.pro":
                        leftProgressBar.setProgress(progress);
                        leftPercent = progress;
                        // Progress after a failure means the transfer went on, so the delayed
                        // message 6 must not stop the service or report the error.
                        if (leftErrorPending) {
                            scanHandler.removeMessages(6);
                            leftErrorPending = false;
                        }
                        // Marks the transfer as running on its first report and cancels a pending
                        // message 14 so the result dialog is not shown during a transfer; exactly
                        // 100 clears the flag again.
                        if (leftSending || leftPercent >= 100) {
                            if (leftPercent == 100) {
                                leftSending = false;
                            }
                        } else {
                            leftSending = true;
                            scanHandler.removeMessages(14);
                        }
                        leftProgressText.setText(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.left_headset_progress) + progress + "%");
                        // Recomputes the weighted total from all three bars after each report.
                        updateTotalProgress();
                        break;
                    case "com.onemore.app.smartheadset.android.ota.right.pro":
                        rightProgressBar.setProgress(progress);
                        rightPercent = progress;
                        // Same handling as the left earbud, using failure message 7.
                        if (rightErrorPending) {
                            scanHandler.removeMessages(7);
                            rightErrorPending = false;
                        }
                        if (rightSending || rightPercent >= 100) {
                            if (rightPercent == 100) {
                                rightSending = false;
                            }
                        } else {
                            rightSending = true;
                            scanHandler.removeMessages(14);
                        }
                        rightProgressText.setText(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.right_headset_progress) + progress + "%");
                        updateTotalProgress();
                        break;
                    case "com.onemore.app.smartheadset.android.ota.box.pro":
                        boxProgressBar.setProgress(progress);
                        boxPercent = progress;
                        // Same handling again for the box, using failure message 8.
                        if (boxErrorPending) {
                            scanHandler.removeMessages(8);
                            boxErrorPending = false;
                        }
                        if (boxSending || boxPercent >= 100) {
                            if (boxPercent == 100) {
                                boxSending = false;
                            }
                        } else {
                            boxSending = true;
                            scanHandler.removeMessages(14);
                        }
                        boxProgressText.setText(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.box_headset_progress) + progress + "%");
                        updateTotalProgress();
                        break;
                    default: break;
                }
            } else {
                // Called when upgrade succeeds / fails
                switch (action) {
                    case "com.onemore.app.smartheadset.android.ota.left.over":
                        // The stage only moves upward, so a late done broadcast cannot undo a
                        // failure stage that is already higher; 5 is the top value.
                        raiseLeftStage(5);
                        Intent leftIntent = new Intent(BleOtaActivity.this, LOtaService.class);
                        stopService(leftIntent);
                        leftSending = false;
                        // What follows depends on the other earbud: retry a right earbud that
                        // failed before any progress (27), finish if it is done, or start it if it
                        // never started (30); stages 1, 3 and 4 do nothing here.
                        if (rightStage == 2) {
                            if (!rightRetryStarted) {
                                rightRetryStarted = true;
                                scanHandler.removeMessages(27);
                                scanHandler.sendEmptyMessage(27);
                            }
                        } else if (rightStage == 5) {
                            checkUpgradeComplete();
                        } else if (rightStage == 0) {
                            // Message 30 starts the right earbud now that the left one is done, or
                            // first advertises and scans for it when it was not passed in.
                            scanHandler.removeMessages(30);
                            scanHandler.sendEmptyMessage(30);
                        }
                        break;
                    case "com.onemore.app.smartheadset.android.ota.right.over":
                        raiseRightStage(5);
                        Intent rightIntent = new Intent(BleOtaActivity.this, ROtaService.class);
                        stopService(rightIntent);
                        rightSending = false;
                        // Mirror of the left case: retry the left earbud with 26, finish, or start
                        // it with message 29.
                        if (leftStage == 2) {
                            if (!leftRetryStarted) {
                                leftRetryStarted = true;
                                scanHandler.removeMessages(26);
                                scanHandler.sendEmptyMessage(26);
                            }
                        } else if (leftStage == 5) {
                            checkUpgradeComplete();
                        } else if (leftStage == 0) {
                            scanHandler.removeMessages(29);
                            scanHandler.sendEmptyMessage(29);
                        }
                        break;
                    case "com.onemore.app.smartheadset.android.ota.box.over":
                        raiseBoxStage(5);
                        Intent boxIntent = new Intent(BleOtaActivity.this, BOtaService.class);
                        stopService(boxIntent);
                        boxSending = false;
                        // With both earbuds at stage 5 this leads to the wipe-flash step and the
                        // version check.
                        checkUpgradeComplete();
                        break;
                    case "com.onemore.app.smartheadset.android.ota.left.failed":
                        // A failure does not change the stage; message 6 decides after 5000 ms
                        // whether this was a failure before any progress, which can be retried, or
                        // a final one.
                        leftProgressText.setText(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.left_headset_upgrade_error));
                        leftErrorPending = true;
                        leftSending = false;
                        scanHandler.removeMessages(6);
                        scanHandler.sendEmptyMessageDelayed(6, 5 * 1000);
                        break;
                    case "com.onemore.app.smartheadset.android.ota.right.failed":
                        rightProgressText.setText(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.right_headset_upgrade_error));
                        rightErrorPending = true;
                        rightSending = false;
                        scanHandler.removeMessages(7);
                        scanHandler.sendEmptyMessageDelayed(7, 5 * 1000);
                        break;
                    case "com.onemore.app.smartheadset.android.ota.box.failed":
                        boxProgressText.setText(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.box_headset_upgrade_error));
                        boxErrorPending = true;
                        boxSending = false;
                        scanHandler.removeMessages(8);
                        scanHandler.sendEmptyMessageDelayed(8, 5 * 1000);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            if (settingsInEffect != null) {
                Log.d("xjp", "Advertise onStartSuccess TxPowerLv=" + settingsInEffect.getTxPowerLevel() + " mode=" + settingsInEffect.getMode() +" timeout=" +settingsInEffect.getTimeout());
            } else {
                Log.d("xjp", "Advertise onStartSuccess, settingInEffect is null");
            }
            // Once advertising for the box search is running and no box has been seen, a scan
            // (message 5) is queued 2 seconds later so the box can be found.
            if(advertising && boxDevice == null && boxPercent <= 0 && !boxSending) {
                scanHandler.removeMessages(5);
                scanHandler.sendEmptyMessageDelayed(5, 2000);
            }
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.d("xjp", "Advertise onStartFailure errorCode=" + errorCode);
            String desc = null;
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
                desc = "Advertise Failed to start advertising as the advertise data to be broadcasted is larger than 31 bytes.";
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                desc = "Advertise Failed to start advertising because no advertising instance is available.";
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                // An already-running advertisement is only logged.
                desc = null; Log.e("xjp", "Advertise Failed to start advertising as the advertising is already started");
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
                desc = "Advertise Operation failed due to an internal error";
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                desc = "Advertise This feature is not supported on this platform";
            }
            // ADVERTISE_FAILED_ALREADY_STARTED and unknown codes leave desc null, so advertising
            // stays true. Every other known failure clears the flag, so advertiseBoxData can
            // start again.
            if (desc != null) {
                Log.e("xjp", desc);
                advertising = false;
            }
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            // Only logs and defers to the superclass.
            Log.d("xjp", "Advertise clone================");
            return super.clone();
        }
    };

    /**
     * In the version-check phase, the first scan stop only rescans; a later one shows the success
     * dialog. Cancelling that dialog sets this back to true.
     */
    private boolean firstCheck = true;
    /**
     * Each counter allows 3 extra scans: for the right earbud, then an error; for the box, then
     * simulated box progress (message 35).
     */
    private int rightSearchCount = 0;
    private int boxRetryCount = 0;

    private void updateTotalProgress() {
        // Uses the bar values, not the percent fields. Example: left 100, right 100, box 0 gives
        // (95300 + 95300 + 0) / 2344 = 81 after integer division.
        int newProgress = (leftProgressBar.getProgress() * leftWeight + rightProgressBar.getProgress() * rightWeight + boxProgressBar.getProgress() * boxWeight) / (rightWeight+leftWeight+boxWeight);
        totalProgressBar.setProgress(newProgress);
        totalProgressText.setText(newProgress + "%");

        Logger.log("OtaProgress = " + newProgress);
        Logger.log("leftProgress = " + leftProgressBar.getProgress());
        Logger.log("rightProgress = " + rightProgressBar.getProgress());
        // The box value is logged only once the total reaches 81, which is, for example, the total
        // with both earbuds at 100 and the box at 0.
        if (newProgress >= 81) {
            Logger.log("boxProgress = " + boxProgressBar.getProgress());
        }
    }

    private void showWipeFlash() {
        wipeFlashLayout.setVisibility(View.VISIBLE);
        scanHandler.removeMessages(21);
        // After 15 seconds, message 21 sets timeoutElapsed and tries the result dialog, which
        // shows only once all stages are 4 or higher.
        scanHandler.sendEmptyMessageDelayed(21, 15000);
        // The countdown (message 3) and the scan that checks the new versions (message 10) start
        // with the wipe-flash layout.
        updateCountdown();
        scanHandler.sendEmptyMessageDelayed(3, 3000);
        scanHandler.sendEmptyMessage(10);
    }

    /**
     * Acts only when both earbuds are at stage 5, and each branch runs once thanks to its flag:
     * box stage 0 starts the box phase, box stage 5 starts the final check, and other box stages
     * wait.
     */
    private void checkUpgradeComplete() {
        if (leftStage == 5 && rightStage == 5) {
            if (boxStage == 0) {
                if (!headsetReady) {
                    headsetReady = true;

                    // The box is always found again by scanning here, even if one was passed in
                    // the intent; message 16 advertises the box data and message 17 polls for a
                    // found box after 6 seconds.
                    boxDevice = null;
                    scanHandler.removeMessages(16);
                    scanHandler.sendEmptyMessage(16);

                    scanHandler.removeMessages(17);
                    scanHandler.sendEmptyMessageDelayed(17, 6000L);
                }
            } else if (boxStage == 5) {
                if (!boxPhaseDone) {
                    boxPhaseDone = true;
                    showWipeFlash();
                }
            }
        }
    }
    /**
     * Shows only when every stage is 4 or 5: any 4 gives the failure text, while all 5 give
     * success; a second call while the dialog is showing only hides the layout again.
     */
    private void showResultDialog(){
        if(leftStage >= 4 && rightStage >= 4 && boxStage >= 4) {
            wipeFlashLayout.setVisibility(View.INVISIBLE);
            if (null != overDialog && overDialog.isShowing()) {
                return;
            }
            stopAdvertising();
            overDialog = new ConfirmDialog(BleOtaActivity.this);
            if (leftStage == 4 || rightStage == 4 || boxStage == 4) {
                // Setting upgradeFinished here stops all later numbered messages in
                // onHandlerMessage.
                upgradeFinished = true;
                upgradeEnded = true;
                resultText.setText(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.upgrade_failed_pls_retry_later));
                overDialog.setContent(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.upgrade_failed_pls_retry_later), getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.exit_upgrade), getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.re_upgrade));
            } else {
                resultText.setText(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.upgrade_success));
                overDialog.setContent(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.upgrade_success), null, null);
            }
            resultText.setVisibility(View.VISIBLE);
            Logger.log("otaOverDialog show ");
            overDialog.hideExtras();
            overDialog.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Message 31 is not in this class's switch and goes only to
                    // super.onHandlerMessage, where the closing step is left to the base.
                    scanHandler.removeMessages(31);
                    scanHandler.sendEmptyMessage(31);
                }

                @Override
                public void onCancel() {
                    resultText.setVisibility(View.GONE);
                }
            });
            overDialog.show();
        }
    }


    private void updateCountdown() {
        // The null check covers calls made before initViews has set the view; a negative count
        // hides the layout instead of showing "-1".
        if(null != wipeFlashTimeText) {
            if(countdownSeconds >= 0) {
                wipeFlashTimeText.setText(countdownSeconds + getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.second));
            } else {
                wipeFlashLayout.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Stops all three services whatever their state; used on every exit path.
     */
    private void stopAllServices() {
        Intent stopIntent = new Intent(this, LOtaService.class);
        stopService(stopIntent);

        Intent stopRIntent = new Intent(this, ROtaService.class);
        stopService(stopRIntent);

        Intent stopBIntent = new Intent(this, BOtaService.class);
        stopService(stopBIntent);
    }


    /**
     * Hides the wipe-flash layout before anything else, even when destroyed is set.
     */
    private void advertiseBoxData() {
        wipeFlashLayout.setVisibility(View.INVISIBLE);
        if (destroyed) {
            return;
        }
        scanHandler.removeMessages(11);
        // Without both info objects, or when the helper returns null, the box transfer is skipped,
        // and message 35 fills the box bar to 100% so the flow can still finish.
        if (leftDeviceInfo == null || rightDeviceInfo == null) {
            scanHandler.removeMessages(35);
            scanHandler.sendEmptyMessage(35);
            return;
        }
        byte[] dataAdvertise = AdvertiseHelper.buildAdvertiseData(leftDeviceInfo, rightDeviceInfo, 2);
        if (dataAdvertise == null) {
            scanHandler.removeMessages(35);
            scanHandler.sendEmptyMessage(35);
        } else {
            // Only starts when not already advertising; the flag is set before the call so a
            // second request in the meantime does nothing.
            if(!advertising) {
                Logger.log("dataAdvertise  = " + ByteUtils.toHex(dataAdvertise));
                advertising = true;
                otaHelper.startAdvertising(dataAdvertise, advertiseCallback);
            }
        }
    }

    /**
     * Unlike advertiseBoxData, a missing info object or payload ends the upgrade with the error
     * dialog, and the advertising flag is neither checked nor set.
     */
    private void advertiseLeftData() {
        wipeFlashLayout.setVisibility(View.INVISIBLE);
        if (destroyed) {
            return;
        }
        scanHandler.removeMessages(11);
        if (leftDeviceInfo == null || rightDeviceInfo == null) {
            showErrorDialog(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.upgrade_failed_pls_retry_later),
                    getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.confirm), getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.cancel));
            return;
        }
        byte[] dataAdvertise = AdvertiseHelper.buildAdvertiseData(leftDeviceInfo, rightDeviceInfo, 4);
        if (dataAdvertise == null) {
            showErrorDialog(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.upgrade_failed_pls_retry_later),
                    getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.confirm), getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.cancel));
        } else {
            Logger.log("dataAdvertise  = " + ByteUtils.toHex(dataAdvertise));
            otaHelper.startAdvertising(dataAdvertise, advertiseCallback);
        }
    }

    /**
     * Same as advertiseLeftData, with 5 as the helper's last argument.
     */
    private void advertiseRightData() {
        wipeFlashLayout.setVisibility(View.INVISIBLE);
        if (destroyed) {
            return;
        }
        scanHandler.removeMessages(11);
        if (leftDeviceInfo == null || rightDeviceInfo == null) {
            showErrorDialog(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.upgrade_failed_pls_retry_later),
                    getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.confirm), getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.cancel));
            return;
        }
        byte[] dataAdvertise = AdvertiseHelper.buildAdvertiseData(leftDeviceInfo, rightDeviceInfo, 5);

        if (dataAdvertise == null) {
            showErrorDialog(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.upgrade_failed_pls_retry_later),
                    getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.confirm), getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.cancel));
        } else {
            Logger.log("dataAdvertise = " + ByteUtils.toHex(dataAdvertise));
            otaHelper.startAdvertising(dataAdvertise, advertiseCallback);
        }
    }

    private void cancelPendingAck() {
        if (destroyed) {
            return;
        }
    }

    private void cancelPendingUpdate() {
        if (destroyed) {
            return;
        }
    }
    /**
     * Clears the flag even if the helper reports nothing to stop. Message 23 is not in this
     * class's switch, so only the base handles it: after 500 ms when the helper reported a stop,
     * otherwise at once.
     */
    private void stopAdvertising() {
        boolean stopped = false;
        if(null != otaHelper) {
            stopped = otaHelper.stopAdvertising(advertiseCallback);
        }
        advertising = false;
        scanHandler.removeMessages(23);
        if(stopped) {
            scanHandler.sendEmptyMessageDelayed(23, 500);
        } else {
            scanHandler.sendEmptyMessage(23);
        }
    }
    /**
     * Without a left device, the left progress row is hidden and nothing is started; a stage of 4
     * shows the error instead of restarting.
     */
    private void startLeftOtaService() {
        if(leftDevice != null) {
            if (leftStage == 4) {
                cancelPendingAck();
                showErrorDialog(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.left_headset_upgrade_error_pls_retry_later),
                        getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.exit_upgrade), getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.re_upgrade));
            } else {
                Intent otaSrv = new Intent(BleOtaActivity.this, LOtaService.class);
                otaSrv.putExtra("ota_device_addr", leftDevice.getAddress());
                // The whole BluetoothDevice, which is Parcelable, goes in as an extra next to its
                // address.
                otaSrv.putExtra("ota_device_name", leftDevice);
                if (!ByteUtils.isEmpty(leftBinPath)) {
                    otaSrv.putExtra("bin_path", leftBinPath);
                }
                otaSrv.putExtra("is_ble_ota", isBleOta);
                // Marking the transfer as running before the service reports means the first
                // progress broadcast does not cancel a pending message 14.
                leftSending = true;
                leftRetryStarted = false;

                // The first start gives stage 1 and any later start gives 3; for example, after a
                // failure before progress (2), the retry becomes 3, so another failure in message
                // 6 is final.
                leftStage = leftStage != 0 ? 3 : 1;
                // From Android O, services started this way must use startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(otaSrv);
                } else {
                    startService(otaSrv);
                }
            }
        } else{
            findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.left_progress_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of startLeftOtaService for the right earbud.
     */
    private void startRightOtaService() {
        if(rightDevice != null) {
            if (rightStage == 4) {
                cancelPendingAck();
                showErrorDialog(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.right_headset_upgrade_error_pls_retry_later),
                        getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.exit_upgrade), getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.re_upgrade));
            } else {
                Intent otaSrv = new Intent(BleOtaActivity.this, ROtaService.class);
                otaSrv.putExtra("ota_device_addr", rightDevice.getAddress());
                otaSrv.putExtra("ota_device_name", rightDevice);
                if (!ByteUtils.isEmpty(rightBinPath)) {
                    otaSrv.putExtra("bin_path", rightBinPath);
                }
                otaSrv.putExtra("is_ble_ota", isBleOta);
                rightSending = true;
                rightRetryStarted = false;

                rightStage = rightStage != 0 ? 3 : 1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(otaSrv);
                } else {
                    startService(otaSrv);
                }
            }
        } else{
            findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.right_progress_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of startLeftOtaService for the box.
     */
    private void startBoxOtaService() {
        if(boxDevice != null) {
            if (boxStage == 4) {
                cancelPendingAck();
                showErrorDialog(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.box_headset_upgrade_error_pls_retry_later),
                        getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.exit_upgrade), getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.re_upgrade));
            } else {
                Intent otaSrv = new Intent(BleOtaActivity.this, BOtaService.class);
                otaSrv.putExtra("ota_device_addr", boxDevice.getAddress());
                otaSrv.putExtra("ota_device_name", boxDevice);
                if (!ByteUtils.isEmpty(boxBinPath)) {
                    otaSrv.putExtra("bin_path", boxBinPath);
                }
                otaSrv.putExtra("is_ble_ota", isBleOta);
                boxSending = true;
                boxRetryStarted = false;

                boxStage = boxStage != 0 ? 3 : 1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(otaSrv);
                } else {
                    startService(otaSrv);
                }
            }
        } else {
            findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.box_progress_layout).setVisibility(View.GONE);
        }
    }

    private void showErrorDialog(String title, String confirmTxt, String cancelTxt) {
        // Only one error dialog at a time; a second failure while it is showing is ignored.
        if (null != errorDialog && errorDialog.isShowing()) {
            return;
        }
        // Blocks every later numbered handler step and stops advertising before the dialog
        // appears.
        upgradeFinished = true;
        errorDialog = new ConfirmDialog(this);
        errorDialog.setContent(title, confirmTxt, cancelTxt);
        errorDialog.hideExtras();
        stopAdvertising();
        resultText.setText(title);
        resultText.setVisibility(View.VISIBLE);
        errorDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                setResult(RESULT_CANCELED);

                // destroyed also makes the receiver and the scan callbacks ignore input while
                // message 31 is pending for 500 ms.
                destroyed = true;
                stopAllServices();
                scanHandler.removeMessages(31);
                scanHandler.sendEmptyMessageDelayed(31, 500);
            }

            @Override
            public void onCancel() {
                resultText.setVisibility(View.GONE);
            }
        });
        upgradeEnded = true;
        errorDialog.show();
    }

    /**
     * Stages only go up: with leftStage at 5, raiseLeftStage(2) leaves it at 5.
     */
    private void raiseLeftStage(int stage) {
        if (leftStage < stage) {
            leftStage = stage;
        }
    }

    private void raiseRightStage(int stage) {
        if (rightStage < stage) {
            rightStage = stage;
        }
    }
    private void raiseBoxStage(int stage) {
        if (boxStage < stage) {
            boxStage = stage;
        }
    }

    @Override
    public void onSppDeviceFound(BluetoothDevice device, int rssi) {
        super.onSppDeviceFound(device, rssi);
        // SPP counterpart of the box search in onBleResultsFiltered. It runs only outside BLE
        // mode, after both earbuds finished and before the box transfer starts. The strongest
        // "EWB" device at or above minRssi wins.
        if (!destroyed && !isBleOta && device != null && rssi >= minRssi && !boxSending && boxPercent <= 0 && headsetReady
                && device.getName() != null && device.getName().contains("EWB")) {
            // A missing or 0 stored RSSI lets the new device win; otherwise the higher value wins,
            // so a box at -70 is replaced by one seen at -60.
            Integer boxRssi = boxDevice == null ? null : rssiByAddress.get(boxDevice.getAddress().toLowerCase());
            if (boxRssi == null || boxRssi == 0 || boxRssi < rssi) {
                boxDevice = device;
                rssiByAddress.put(device.getAddress().toLowerCase(), rssi);
                Logger.log("EWB  " + device.getName());
            }
        }
    }

    void setWakeLockHeld(Context context, boolean set) {
        if (set) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU on; it is acquired without a timeout, so it stays
            // held until setWakeLockHeld(false) runs in onDestroy.
            wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, getPackageName());
            wakeLock.acquire();
        } else {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    @Override
    protected void initViews() {
        // All lookups read from the layout set in onCreate by setContentView.
        leftProgressBar = findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.left_progress);
        leftProgressText = findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.left_progress_text);
        rightProgressBar = findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.right_progress);
        rightProgressText = findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.right_progress_text);
        boxProgressBar = findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.box_progress);
        boxProgressText = findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.box_progress_text);
        durationText = findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.duration_text);
        bleTypeText = findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.is_ble_text);
        wipeFlashTimeText = findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.wipe_flash_time);
        wipeFlashLayout = findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.wipe_flash_layout);
        totalProgressBar = findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.totle_progress);
        totalProgressText = findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.totle_progress_text);
        resultText = findViewById(com.bitaxon.app.ew001.wizard.freebuds.R.id.result_text);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the mode is already set during the base class's onCreate.
        isBleOta = getIntent().getBooleanExtra("is_ble_ota", true);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Each scan started by the base is given a limit of 30 seconds.
        scanTimeout = 30000L;
        // The overridden setContentView also binds ButterKnife and takes the wake lock.
        setContentView(com.bitaxon.app.ew001.wizard.freebuds.R.layout.activity_upgrade);

        otaHelper = new AdvertiseHelper();
        leftDevice = getIntent().getParcelableExtra("device_left");
        rightDevice = getIntent().getParcelableExtra("device_right");
        boxDevice = getIntent().getParcelableExtra("device_box");
        leftBinPath = getIntent().getStringExtra("ota_file_left");
        rightBinPath = getIntent().getStringExtra("ota_file_right");
        boxBinPath = getIntent().getStringExtra("ota_file_box");
        leftDeviceInfo = (BleScanData) getIntent().getSerializableExtra("device_left_info");
        rightDeviceInfo = (BleScanData) getIntent().getSerializableExtra("device_right_info");
        // The label reflects the mode chosen from the intent.
        bleTypeText.setText(isBleOta ? "BLE升级" : "SPP升级");

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.onemore.app.smartheadset.android.ota.left.pro");
        filter.addAction("com.onemore.app.smartheadset.android.ota.right.pro");
        filter.addAction("com.onemore.app.smartheadset.android.ota.box.pro");
        filter.addAction("com.onemore.app.smartheadset.android.ota.left.failed");
        filter.addAction("com.onemore.app.smartheadset.android.ota.right.failed");
        filter.addAction("com.onemore.app.smartheadset.android.ota.box.failed");
        filter.addAction("com.onemore.app.smartheadset.android.ota.left.over");
        filter.addAction("com.onemore.app.smartheadset.android.ota.right.over");
        filter.addAction("com.onemore.app.smartheadset.android.ota.box.over");
        // Registered on the local broadcast manager, so only broadcasts sent in this process reach
        // it; it is unregistered in onDestroy.
        localBroadcastManager.registerReceiver(progressReceiver, filter);
        startTimeMillis = System.currentTimeMillis();
        // Starts the elapsed-time loop and clears any advertisement left from before.
        scanHandler.sendEmptyMessage(2);
        onStopAdvertisingMessage();
        // The left earbud starts after 3 seconds. The right one also starts after 3 seconds unless
        // the application asks for a sequential upgrade, in which case the left done broadcast
        // triggers it through message 30.
        scanHandler.removeMessages(18);
        scanHandler.sendEmptyMessageDelayed(18, 3000);
        if (!Ew001Application.getInstance().isSequentialOta()) {
            scanHandler.removeMessages(19);
            scanHandler.sendEmptyMessageDelayed(19, 3000);
        }
    }

    @Override
    protected void onDestroy() {
        // The wake lock is released last, through the application context, after super.onDestroy.
        if (unbinder != null) {
            unbinder.unbind();
        }
        onStopAdvertisingMessage();
        localBroadcastManager.unregisterReceiver(progressReceiver);
        super.onDestroy();
        setWakeLockHeld(getApplicationContext(), false);
    }

    @Override
    public void onBleScanStarted() {
        super.onBleScanStarted();
        // While waiting for the box, each new scan pushes the box poll (17) back to 5 seconds
        // after the scan starts.
        if (headsetReady && boxPercent <= 0) {
            scanHandler.removeMessages(17);
            scanHandler.sendEmptyMessageDelayed(17, 5000);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every layout set through this method also acquires a new wake lock.
        unbinder = ButterKnife.bind(this);
        setWakeLockHeld(getApplicationContext(), true);
    }

    @Override
    public void onBleScanStopped() {
        // Each stop leads to one of three paths: the right-earbud search, the box search, or the
        // version check.
        super.onBleScanStopped();
        if (destroyed) {
            return;
        }
        if(rightDevice == null && leftPercent == 100 && rightPercent <= 0) {
            // The right earbud was not passed in and was not found after left finished. This
            // rescans up to 3 times, then gives up with the right-side error. rightSearchCount
            // counts these right-side searches.
            if(rightSearchCount < 3) {
                rightSearchCount++;
                scanHandler.removeMessages(5);
                scanHandler.sendEmptyMessage(5);
            } else {
                showErrorDialog(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.right_headset_upgrade_error_pls_retry_later),
                        getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.exit_upgrade), getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.re_upgrade));
            }
        } else if (leftPercent >= 100 && rightPercent >= 100 && headsetReady) {
            // Box search: up to 3 rescans while advertising with no box found; on the fourth stop,
            // message 35 simulates the box progress instead.
            if (advertising && boxDevice == null && !boxSending && headsetReady) {
                if (boxRetryCount < 3 ) {
                    boxRetryCount++;
                    scanHandler.removeMessages(5);
                    scanHandler.sendEmptyMessage(5);
                } else {
                    scanHandler.removeMessages(35);
                    scanHandler.sendEmptyMessage(35);
                }
            } else if (boxPhaseDone && !versionChecked) {
                // Version check: the first stop only rescans; if the versions still were not read
                // at the second stop, success is shown anyway.
                if (firstCheck) {
                    firstCheck = false;
                    scanHandler.removeMessages(10);
                    scanHandler.sendEmptyMessage(10);
                } else {
                    scanHandler.removeMessages(10);
                    ConfirmDialog versionDialog = new ConfirmDialog(BleOtaActivity.this);
                    versionDialog.setContent(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.upgrade_success), null, null);
                    // Unlike showErrorDialog, this path leaves upgradeFinished unset, so Cancel
                    // can start another version scan.
                    stopAdvertising();
                    versionDialog.hideExtras();
                    resultText.setText(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.upgrade_success));
                    resultText.setVisibility(View.VISIBLE);
                    versionDialog.setListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            scanHandler.removeMessages(31);
                            scanHandler.sendEmptyMessage(31);
                        }

                        @Override
                        public void onCancel() {
                            firstCheck = true;
                            resultText.setVisibility(View.GONE);
                            scanHandler.removeMessages(10);
                            scanHandler.sendEmptyMessage(10);
                        }
                    });
                    versionDialog.show();
                }
            }
        }
    }

    @Override
    public void onStopAdvertisingMessage() {
        if (null != otaHelper) {
            otaHelper.stopAdvertising(advertiseCallback);
        }
    }

    @Override
    public void onResetAdvertisingMessage() {
        if (null != otaHelper) {
            // Starts the fixed three-byte advertisement and queues message 22 after 500 ms;
            // message 22 is not in this class's switch and is left to the base.
            byte[] advBytes = {0x00, 0x00, 0x00};
            Logger.log("dataAdvertise = 0x00,0x00,0x00");
            otaHelper.startAdvertising(advBytes, advertiseCallback);
            scanHandler.removeMessages(22);
            scanHandler.sendEmptyMessageDelayed(22, 500);
        }
    }

    public String twoDigits(int seconds) {
        // Pads one-digit values: 5 gives "05" and 12 gives "12".
        return (seconds >= 10 ? "" : "0") + seconds;
    }
    @Override
    public void onHandlerMessage(Message msg) {
        // super always runs first, so the base still gets every message after destroyed or
        // upgradeFinished blocks this switch.
        super.onHandlerMessage(msg);
        if (destroyed || upgradeFinished) {
            return;
        }
        switch (msg.what) {
            case 2:
                if (startTimeMillis > 0) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // Example: 125 seconds gives minute 2 and second 5, shown as "02:05".
                    int duration = (int)((currentTimeMillis - startTimeMillis) / 1000L);
                    int minute = duration / 60;
                    int second = duration % 60;
                    durationText.setText(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.time_upgrade) + twoDigits(minute) + ":" + twoDigits(second));
                }
                // Refreshes every 300 ms until the 15 second timeout or the end of the upgrade.
                if (!timeoutElapsed && !upgradeEnded) {
                    scanHandler.removeMessages(2);
                    scanHandler.sendEmptyMessageDelayed(2, 300);
                }
                break;
            case 3:
                countdownSeconds--;
                updateCountdown();
                // Reschedules every 3 seconds until the countdown drops below 0; at that point
                // updateCountdown hides the layout.
                if(countdownSeconds >= 0) {
                    scanHandler.removeMessages(3);
                    scanHandler.sendEmptyMessageDelayed(3, 3000);
                }
                break;
            case 5:
                // Scans with BLE or SPP depending on the mode.
                requestLocationAndScan(isBleOta);
                break;
            case 6:
                // Runs 5 s after a left failure. With no progress at stage 0 or 1, the service
                // stops, the stage becomes 2, and the left side is retried (26) when the right
                // side is finished, failed early or absent; if the right side has not started, it
                // is started first.
                if ((leftStage <= 2) && leftPercent <= 0) {
                    if (leftStage != 2) {
                        stopService(new Intent(BleOtaActivity.this, LOtaService.class));
                        raiseLeftStage(2);
                        if (rightStage == 5 || rightStage == 2 || rightDevice == null) {
                            if (!leftRetryStarted) {
                                leftRetryStarted = true;
                                scanHandler.removeMessages(26);
                                scanHandler.sendEmptyMessage(26);
                            }
                        } else if (rightStage == 0) {
                            onStopAdvertisingMessage();
                            scanHandler.removeMessages(19);
                            scanHandler.sendEmptyMessageDelayed(19, 3000);
                        }
                    }
                } else if (leftStage != 4) {
                    stopService(new Intent(BleOtaActivity.this, LOtaService.class));
                    raiseLeftStage(4);
                    cancelPendingAck();
                    showErrorDialog(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.left_headset_upgrade_error_pls_retry_later),
                            getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.exit_upgrade), getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.re_upgrade));
                }
                break;
            case 7:
                // Mirror of case 6 for the right earbud, retrying with 27 or starting the left
                // earbud with 18.
                if ((rightStage <= 2) && rightPercent <= 0) {
                    if (rightStage != 2) {
                        stopService(new Intent(BleOtaActivity.this, ROtaService.class));
                        raiseRightStage(2);
                        if (leftStage == 5 || leftStage == 2 || leftDevice == null) {
                            if (!rightRetryStarted) {
                                rightRetryStarted = true;
                                scanHandler.removeMessages(27);
                                scanHandler.sendEmptyMessage(27);
                            }
                        } else if (leftStage == 0) {
                            onStopAdvertisingMessage();
                            scanHandler.removeMessages(18);
                            scanHandler.sendEmptyMessageDelayed(18, 3000);
                        }
                    }
                } else if (rightStage != 4) {
                    stopService(new Intent(BleOtaActivity.this, ROtaService.class));
                    raiseRightStage(4);
                    cancelPendingAck();
                    showErrorDialog(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.right_headset_upgrade_error_pls_retry_later),
                            getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.exit_upgrade), getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.re_upgrade));
                }
                break;
            case 8:
                // The box never reaches stage 4: a first failure before progress retries once
                // through 28, and any other failure stops the service and simulates the rest of
                // the bar through message 35.
                if ((boxStage <= 2) && boxPercent <= 0) {
                    if (boxStage != 2) {
                        stopService(new Intent(BleOtaActivity.this, BOtaService.class));
                        raiseBoxStage(2);
                        if (!boxRetryStarted) {
                            boxRetryStarted = true;
                            scanHandler.removeMessages(28);
                            scanHandler.sendEmptyMessage(28);
                        }
                    }
                } else if (boxStage != 4) {
                    stopService(new Intent(BleOtaActivity.this, BOtaService.class));
                    scanHandler.removeMessages(35);
                    scanHandler.sendEmptyMessage(35);
                }
                break;
            case 9:
                showErrorDialog(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.headset_upgrade_error_pls_retry_later),
                        getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.exit_upgrade), getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.re_upgrade));
                break;
            case 10:
                // Always a BLE scan, because onScanResults reads the versions from BLE
                // advertisement records.
                requestLocationAndScan(true);
                break;
            case 11:
                cancelPendingUpdate();
                break;
            case 14:
                // Queued 1 second after a successful version check; progress broadcasts cancel it
                // while a transfer starts.
                showResultDialog();
                break;
            case 16:
                advertiseBoxData();
                break;
            case 17:
                // Polls every 5 seconds until a box is found. The box transfer starts only once
                // both earbuds are at 100% and none is running; scanning and advertising are
                // stopped first, and the service starts 5 s later.
                if (!headsetReady) {
                    return;
                }

                if (boxDevice == null) {
                    scanHandler.removeMessages(17);
                    scanHandler.sendEmptyMessageDelayed(17, 5000);
                } else {
                    // Update box equipment
                    if (!boxSending && rightPercent >= 100 && leftPercent >= 100) {
                        boxSending = true;

                        if (isBleOta) {
                            stopBleScanDelayed();
                        } else {
                            stopSppScanDelayed();
                        }
                        stopAdvertising();
                        scanHandler.removeMessages(20);
                        scanHandler.sendEmptyMessageDelayed(20, 5000);
                    }
                }
                break;
            case 18:
                startLeftOtaService();
                break;
            case 19:
                startRightOtaService();
                break;
            case 20:
                startBoxOtaService();
                break;
            case 21:
                // The 15 second wipe-flash timer has run out; this stops the elapsed-time loop.
                timeoutElapsed = true;
                showResultDialog();
                break;
            case 24:
                // Turns the Bluetooth adapter off; message 25 turns it back on 500 ms later and,
                // unless the box phase is done, restarts the box service after 3 s.
                BtHelper.getBluetoothAdapter(this).disable();
                scanHandler.removeMessages(25);
                scanHandler.sendEmptyMessageDelayed(25, 500);
                break;
            case 25:
                BtHelper.getBluetoothAdapter(this).enable();
                if (!boxPhaseDone) {
                    stopAdvertising();
                    scanHandler.removeMessages(20);
                    scanHandler.sendEmptyMessageDelayed(20, 3000);
                }
                break;
            case 26:
                // Advertises the retry payload, sends message 22 after 25 s and restarts the left
                // service after 30 s; cases 27 and 28 follow the same pattern with their own
                // delays.
                advertiseLeftData();
                scanHandler.removeMessages(22);
                scanHandler.sendEmptyMessageDelayed(22, 25000);
                scanHandler.removeMessages(18);
                scanHandler.sendEmptyMessageDelayed(18, 30000);
                break;
            case 27:
                advertiseRightData();
                scanHandler.removeMessages(22);
                scanHandler.sendEmptyMessageDelayed(22, 25000);
                scanHandler.removeMessages(19);
                scanHandler.sendEmptyMessageDelayed(19, 30000);
                break;
            case 28:
                advertiseBoxData();
                scanHandler.removeMessages(22);
                scanHandler.sendEmptyMessageDelayed(22, 18000);
                scanHandler.removeMessages(20);
                scanHandler.sendEmptyMessageDelayed(20, 23000);
                break;
            case 29:
                // Reached when the right earbud finished but the left one never started; without a
                // left device, it advertises and scans, otherwise the left service starts after 3
                // s.
                if (leftDevice == null) {
                    advertiseLeftData();
                    requestLocationAndScan(isBleOta);
                } else {
                    onStopAdvertisingMessage();
                    scanHandler.removeMessages(18);
                    scanHandler.sendEmptyMessageDelayed(18, 3000);
                }
                break;
            case 30:
                // Mirror of case 29 for a right earbud that never started.
                if (rightDevice == null) {
                    advertiseRightData();
                    requestLocationAndScan(isBleOta);
                } else {
                    onStopAdvertisingMessage();
                    scanHandler.removeMessages(19);
                    scanHandler.sendEmptyMessageDelayed(19, 3000);
                }
                break;
            case 35:
                // Box progress is simulated step by step until it reaches 100%
                boxSending = true;
                // One step every 300 ms; from -1 it takes 101 steps, about 30 seconds, and from a
                // real 40% it takes 60 steps, or 18 seconds.
                boxPercent++;
                if (boxPercent > 100) {
                    boxPercent = 100;
                }
                boxProgressBar.setProgress(boxPercent);
                boxProgressText.setText(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.box_headset_progress) + boxPercent + "%");
                updateTotalProgress();
                scanHandler.removeMessages(35);
                if (boxPercent == 100) {
                    raiseBoxStage(5);
                    stopService(new Intent(this, BOtaService.class));
                    boxSending = false;
                    checkUpgradeComplete();
                    // Returning here keeps the message from being queued again once the bar is
                    // full.
                    return;
                }
                scanHandler.sendEmptyMessageDelayed(35, 300);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBleResultsFiltered(List<ScanResult> results) {
        super.onBleResultsFiltered(results);
        // Ignored once any box progress exists or a box transfer is running, in SPP mode, or with
        // empty results.
        if (!destroyed && isBleOta && results != null && results.size() > 0 && !boxSending && boxPercent <= 0) {
            // The right-earbud search runs only when no right device was passed in and the left
            // one reached exactly 100.
            if (rightDevice == null && leftPercent == 100 && rightDeviceInfo != null) {
                // The classic address is compared without colons and in lower case; "AA:BB:CC"
                // becomes "aabbcc" and is matched against the lower-cased name.
                String rightAddressFilter = rightDeviceInfo.getClassicAddress().replace(":", "").toLowerCase();
                for (int i = 0; i < results.size(); i++) {
                    String deviceName = results.get(i).getDevice().getName();
                    // A device with no name falls back to the name in its advertisement record.
                    if (ByteUtils.isBlank(deviceName) && results.get(i).getScanRecord() != null && ByteUtils.isNotBlank(results.get(i).getScanRecord().getDeviceName())) {
                        deviceName = results.get(i).getScanRecord().getDeviceName();
                    }
                    if (deviceName != null && deviceName.contains("EWR")) {
                        if (deviceName.toLowerCase().contains(rightAddressFilter)) {
                            // On a match, advertising and scanning stop and the right service
                            // starts 3 s later; returning skips the box search for this batch.
                            rightDevice = results.get(i).getDevice();

                            onStopAdvertisingMessage();
                            stopBleScanDelayed();
                            scanHandler.removeMessages(19);
                            scanHandler.sendEmptyMessageDelayed(19, 3000);
                            return;
                        }
                    }
                }
            }

            // The box search only runs after checkUpgradeComplete has marked both earbuds done.
            if (!headsetReady) {
                return;
            }

            for (int i = 0; i < results.size(); i++) {
                // Results weaker than minRssi are skipped and not even recorded. A box candidate
                // replaces the current one when its RSSI is higher, or the stored value is 0, and
                // it passes matchesFilter.
                if (results.get(i).getRssi() >= minRssi) {
                    rssiByAddress.put(results.get(i).getDevice().getAddress().toLowerCase(), results.get(i).getRssi());
                    String deviceName = results.get(i).getDevice().getName() ;
                    if (ByteUtils.isBlank(deviceName) && results.get(i).getScanRecord() != null && ByteUtils.isNotBlank(results.get(i).getScanRecord().getDeviceName())) {
                        deviceName = results.get(i).getScanRecord().getDeviceName();
                    }
                    if (deviceName != null && deviceName.contains("EWB")) {
                        if (boxDevice == null || rssiByAddress.get(boxDevice.getAddress().toLowerCase()) == 0 || rssiByAddress.get(boxDevice.getAddress().toLowerCase()) < results.get(i).getRssi()) {
                            if (matchesFilter(results.get(i))) {
                                boxDevice = results.get(i).getDevice();
                                Logger.log("EWB  " + deviceName);
                            }
                        }
                    }
                }
            }
            return;
        }
        // Reached only when the guard at the top rejects the batch; these lines log which
        // condition failed.
        Logger.log("isDestroy =   " + destroyed);
        Logger.log("!isBleOta =   " + !isBleOta);
        Logger.log("results.size() <= 0 =   " + (results == null || results.size() <= 0));
        Logger.log("boxSending =   " + (boxSending));
        Logger.log("boxProgress>0" + (boxPercent > 0));
        Logger.log("!isHeadsetOTAFinish" + (!headsetReady));
    }

    @Override
    public void onScanResults(List<ScanResult> results) {
        super.onScanResults(results);
        // Runs only in the final phase, after the box is done and until the versions have been
        // read.
        if (!versionChecked && boxPhaseDone) {
            if (!destroyed) {
                if (results != null && results.size() > 0) {
                    for (int i = 0; i < results.size(); i++) {
                        if (results.get(i).getScanRecord() == null) {
                            continue;
                        }
                        String recordHex = ByteUtils.toHex(results.get(i).getScanRecord().getBytes());
                        // A record is kept only if its hex form has the marker at characters 12 to
                        // 19, that is, bytes 6 to 9 of the record.
                        if (recordHex.contains("42455354") && recordHex.substring(12, 20).equals("42455354")) {
                            scanResultMap.put(results.get(i).getDevice().getAddress().toLowerCase(), results.get(i));
                        }
                    }
                    // Lookups use the BLE addresses from the intent's info objects; until both
                    // earbuds have a stored record, the method waits for more results.
                    ScanResult leftResponse = scanResultMap.get(leftDeviceInfo.getBleAddress().toLowerCase());
                    ScanResult rightResponse = scanResultMap.get(rightDeviceInfo.getBleAddress().toLowerCase());

                    if (leftResponse == null || rightResponse == null) {
                        return;
                    }
                    BleScanData leftData = new BleScanData();
                    BleScanData rightData = new BleScanData();
                    leftData.parse(leftResponse);
                    rightData.parse(rightResponse);
                    // The pair is accepted only when both battery levels are equal and not
                    // negative; otherwise the check waits for another batch.
                    if (leftData.getBatteryLevel() == rightData.getBatteryLevel() && rightData.getBatteryLevel() >= 0) {
                        versionChecked = true;
                        // The right earbud is checked first, so if both are below 1196 only the
                        // right-side error is shown.
                        if (rightData.getVersion() < 1196) {
                            showErrorDialog(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.right_headset_upgrade_error_pls_retry_later),
                                    getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.exit_upgrade), getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.re_upgrade));
                        } else if (leftData.getVersion() < 1196) {
                            showErrorDialog(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.left_headset_upgrade_error_pls_retry_later),
                                    getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.exit_upgrade), getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.re_upgrade));
                        } else {
                            // Both versions pass: advertising and scanning stop, and message 14
                            // shows the result dialog 1 second later.
                            onStopAdvertisingMessage();

                            stopBleScanDelayed();
                            scanHandler.removeMessages(14);
                            scanHandler.sendEmptyMessageDelayed(14, 1000);
                         }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same exit check instead of the default finish.
        onExitRequested();
    }

    protected void onExitRequested() {
        // Once every stage is 4 or 5, exit happens at once with RESULT_OK, even if a stage is 4;
        // otherwise the user must confirm, and exit then returns RESULT_CANCELED after a 1.5 s
        // delay.
        if (leftStage >= 4 && rightStage >= 4 && boxStage >= 4) {
            setResult(RESULT_OK);
            destroyed = true;
            stopAllServices();
            scanHandler.removeMessages(31);
            scanHandler.sendEmptyMessage(31);
        } else {
            ConfirmDialog confirmDialog = new ConfirmDialog(BleOtaActivity.this);
            confirmDialog.setContent(getString(com.bitaxon.app.ew001.wizard.freebuds.R.string.ota_exit_tips), null, null);
            confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {

                @Override
                public void onConfirm() {
                    stopAdvertising();
                    setResult(RESULT_CANCELED);
                    destroyed = true;
                    stopAllServices();
                    scanHandler.removeMessages(31);
                    scanHandler.sendEmptyMessageDelayed(31, 1500);
                }

                @Override
                public void onCancel() {
                }
            });
            confirmDialog.show();
        }
    }
}
