/*
 * Runs a firmware upgrade of a left earpiece, a right earpiece and a charging box, giving each
 * part its own OTA service, and shows per-part progress, a weighted total, the elapsed time and
 * the final result. The services report back through local broadcasts. progressReceiver turns
 * these into a state per part (0 idle, 1 running, 2 failed once, 3 restarted, 4 failed, 5 done)
 * and a progress value per part. Most follow-up work is posted as numbered messages on the shared
 * scanHandler and carried out in onHandlerMessage. The earpieces start from onCreate. When both
 * are done, the activity advertises, scans for a box whose name contains EWB and starts the box
 * service. After the box finishes, a wipe screen appears while a scan reads the new earpiece
 * versions, and a dialog ends the flow. Setting destroyed silences both the receiver and the
 * handler switch, while dialogShown silences only the switch.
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

import com.app.ew001.model.BleScanData;
import com.app.ew001.services.BOtaService;
import com.app.ew001.services.LOtaService;
import com.app.ew001.services.ROtaService;
import com.app.ew001.utils.AdvertiseHelper;
import com.app.ew001.utils.ByteUtils;
import com.app.ew001.utils.Logger;
import com.app.ew001.views.ConfirmDialog;
import com.bitaxon.app.ew001.wizard.freebuds.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 升级分为以下阶段：
 * 第一阶段：双耳升级
 * 第二阶段：盒升级
 * 盒升级完成后显示擦除FLASH等待界面，再显示升级结果。
 */
public class NewOtaActivity extends BleScanBaseActivity {
    /**
     * ButterKnife binding made in setContentView and released in onDestroy.
     */
    private Unbinder unbinder;
    /**
     * Partial wake lock taken in setContentView and released at the end of onDestroy, so the CPU
     * keeps running while the services transfer firmware with the screen off.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * The view fields are filled by initViews. The receiver and the handler write progress into
     * them, so both must only act after the layout is set.
     */
    public ProgressBar leftProgressBar;
    public TextView leftProgressText;
    public ProgressBar rightProgressBar;
    public TextView rightProgressText;
    public ProgressBar boxProgressBar;
    public TextView boxProgressText;
    public TextView durationText;
    public TextView isBleText;

    private TextView wipeFlashTimeText;
    public ProgressBar totalProgressBar;
    public TextView totalProgressText;

    private TextView resultText;

    /**
     * The three devices come from the launching intent. boxDevice is cleared once both earpieces
     * finish, then set again by whichever scan callback sees the strongest box.
     */
    private BluetoothDevice leftDevice;
    private BluetoothDevice rightDevice;
    private BluetoothDevice boxDevice;

    /**
     * Scan data for both earpieces from the launching intent. startAdvertising needs both to build
     * its payload, and onScanResults uses their BLE addresses to find the upgraded earpieces
     * again.
     */
    private BleScanData leftDeviceInfo;
    private BleScanData rightDeviceInfo;

    /**
     * The code also uses 2 for a first failure before any progress, which earns one restart, 3 for
     * a restarted service and 4 for a final failure. The raise methods only move a state up, while
     * the start methods set 1 or 3.
     */
    private int leftUpgradeState = 0;//0 idle  1 upgrading;  5 complete.
    private int rightUpgradeState = 0;
    private int boxUpgradeState = 0;

    /**
     * Last percentage reported for each part, -1 until the first report. The failure handling
     * treats any value above 0 as proof that the part had started sending, which rules out a
     * restart.
     */
    private int leftProgress = -1;
    private int rightProgress = -1;
    private int boxProgress = -1;

    private ConfirmDialog errorDialog;

    public long startTime;
    /**
     * Set when a failed broadcast arrives. The matching handler message (6, 7 or 8) fires 5
     * seconds later, unless a progress broadcast clears the flag and cancels the message first.
     */
    private boolean leftErrorPending = false;
    private boolean rightErrorPending = false;
    private boolean boxErrorPending = false;

    // 左耳、右耳、盒子在总进度中的权重
    private int leftWeight = 953;
    /**
     * The three weights sum to 2344, which is the divisor in updateTotalProgress.
     */
    private int rightWeight = 953;
    private int boxWeight = 438;

    /**
     * True while a part's service is sending. A progress broadcast sets it and 100 percent clears
     * it. boxSending also stops the box scan callbacks from replacing the box and stops message 17
     * from starting the box twice.
     */
    private boolean leftProgressing = false;
    private boolean rightProgressing = false;
    private boolean boxSending = false;

    private ConfirmDialog overDialog;

    /**
     * Seconds shown on the wipe screen. Message 3 lowers the value by one every 3 seconds, and the
     * layout is hidden once it drops below 0.
     */
    private int countdownSeconds = 20;
    private View wipeFlashLayout;

    private AdvertiseHelper advertiseHelper;

    /**
     * Once an error or failure dialog has been shown, onHandlerMessage ignores every later
     * message, including timers that are already queued.
     */
    private boolean dialogShown = false;
    /**
     * Scan results whose record carries the version marker, keyed by lower-cased address.
     * onScanResults reads this map to find both earpieces.
     */
    private Map<String, ScanResult> versionInfoByAddress = new HashMap<>();
    /**
     * Latest rssi per lower-cased address, filled by both the BLE and the classic scan paths and
     * used to keep the strongest box.
     */
    private Map<String, Integer> rssiByAddress = new HashMap<>();
    /**
     * advertising guards startAdvertising against a second start. stopAdvertise clears it, and so
     * do most start failures.
     */
    private boolean advertising = false;
    private boolean advertiseStarting = false;
    private boolean advertiseFailed = false;
    private boolean spareFlag = false;
    private boolean rightScanDone = false;
    /**
     * versionMatched becomes true once both upgraded earpieces are seen with the same pair code,
     * and it stops further version checks.
     */
    private boolean versionMatched = false;
    /**
     * Each restart flag lets a failed part be restarted only once per service start. The start
     * methods clear the flag again.
     */
    private boolean leftRestarted = false;
    private boolean rightRestarted = false;
    private boolean boxRestarted = false;
    /**
     * wipeFlashShown stops the elapsed-time timer once the wipe screen has been up for 15 seconds.
     */
    private boolean wipeFlashShown = false;
    /**
     * headsetUpgradeDone is set when both earpieces reach 5 while the box is idle, and it opens
     * box scanning. boxPhaseStarted is set when the box also reaches 5, so the wipe screen starts
     * only once.
     */
    private boolean headsetUpgradeDone = false;
    private boolean boxPhaseStarted = false;
    /**
     * finishing stops the elapsed-time timer once an error or failure result is on screen.
     */
    private boolean finishing = false;

    private void updateTotalProgress() {
        // Weighted mean of the three bars, using integer division. With both earpieces at 100 and
        // the box at 0, the result is 190600 / 2344 = 81. With the box at 50, it adds 21900,
        // giving 212500 / 2344 = 90.
        int newProgress = ((leftProgressBar.getProgress() * leftWeight) + (rightProgressBar.getProgress() * rightWeight) + (boxProgressBar.getProgress() * boxWeight)) / (leftWeight + rightWeight + boxWeight);
        totalProgressBar.setProgress(newProgress);
        totalProgressText.setText(newProgress + "%");
        Logger.log("OtaProgress = " + newProgress);
        Logger.log("leftProgress = " + leftProgressBar.getProgress());
        Logger.log("rightProgress = " + rightProgressBar.getProgress());
        // 81 is the total when both earpieces are at 100 and the box is at 0, so the box value is
        // logged from that level on.
        if (newProgress >= 81) {
            Logger.log("boxProgress = " + boxProgressBar.getProgress());
        }
    }

    private void showWipeFlash() {
        wipeFlashLayout.setVisibility(View.VISIBLE);
        // Message 21 fires 15 seconds after the wipe screen appears. It sets wipeFlashShown and
        // tries the over dialog. Removing it first keeps only one timer pending.
        scanHandler.removeMessages(21);
        scanHandler.sendEmptyMessageDelayed(21, 15000L);
        // The countdown (message 3) and the scan that checks the new versions (message 10) start
        // with the wipe screen.
        updateCountdown();
        scanHandler.sendEmptyMessageDelayed(3, 3000L);
        scanHandler.sendEmptyMessage(10);
    }

    /**
     * Called after each over event. Nothing happens until both earpieces are at 5. After that, the
     * box state picks the next phase, and the two flags make each phase start only once.
     */
    private void checkUpgradeComplete() {
        if (leftUpgradeState != 5 || rightUpgradeState != 5) {
            return;
        }
        if (boxUpgradeState == 0) {
            if (!headsetUpgradeDone) {
                headsetUpgradeDone = true;
                // Clearing boxDevice makes the scan callbacks pick a box afresh. Message 16 starts
                // advertising. Message 17 runs after 6 seconds, then every 5 seconds, until a box
                // is found and can be started.
                boxDevice = null;
                scanHandler.removeMessages(16);
                scanHandler.sendEmptyMessage(16);
                scanHandler.removeMessages(17);
                scanHandler.sendEmptyMessageDelayed(17, 6000L);
            }
        } else if (boxUpgradeState == 5 && !boxPhaseStarted) {
            // The box has also reached 5, so the wipe screen begins, together with its countdown
            // and the version scan.
            boxPhaseStarted = true;
            showWipeFlash();
        }
    }

    /**
     * Acts only when every part has ended, either failed (4) or done (5). It hides the wipe layout
     * and shows one dialog. Any part at 4 gives the failure text and sets dialogShown and
     * finishing, which stop the handler and the timer. All parts at 5 give the success text.
     */
    private void showOverDialog() {
        if (leftUpgradeState >= 4 && rightUpgradeState >= 4 && boxUpgradeState >= 4) {
            wipeFlashLayout.setVisibility(View.INVISIBLE);
            if (overDialog != null && overDialog.isShowing()) {
                return;
            }
            stopAdvertise();
            overDialog = new ConfirmDialog(NewOtaActivity.this);
            if (leftUpgradeState == 4 || rightUpgradeState == 4 || boxUpgradeState == 4) {
                dialogShown = true;
                finishing = true;
                resultText.setText(getString(R.string.upgrade_failed_pls_retry_later));
                overDialog.setContent(getString(R.string.upgrade_failed_pls_retry_later), getString(R.string.exit_upgrade), getString(R.string.re_upgrade));
            } else {
                resultText.setText(getString(R.string.upgrade_success));
                overDialog.setContent(getString(R.string.upgrade_success), null, null);
            }
            resultText.setVisibility(View.VISIBLE);
            Logger.log("otaOverDialog show ");
            overDialog.hideExtras();
            overDialog.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Confirm posts message 31 at once. Cancel only hides the result text.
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

    /**
     * Shows the remaining seconds while countdownSeconds is 0 or more, and hides the wipe layout
     * once it reaches -1. Does nothing before initViews has found the text view.
     */
    private void updateCountdown() {
        if (wipeFlashTimeText != null) {
            if (countdownSeconds >= 0) {
                wipeFlashTimeText.setText(countdownSeconds + getString(R.string.second));
            } else {
                wipeFlashLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Stops all three OTA services. The error and exit paths call it so that no transfer keeps
     * running behind a dialog.
     */
    private void stopAllServices() {
        stopService(new Intent(NewOtaActivity.this, LOtaService.class));
        stopService(new Intent(NewOtaActivity.this, ROtaService.class));
        stopService(new Intent(NewOtaActivity.this, BOtaService.class));
    }

    /**
     * Advertises the earpieces' data so the box phase can proceed. If either earpiece's data is
     * missing or no payload can be built, the box bar is advanced by message 35 instead. The
     * advertising flag turns a second call into a no-op.
     */
    private void startAdvertising() {
        // The wipe layout is hidden first, even when the method then returns early.
        wipeFlashLayout.setVisibility(View.INVISIBLE);
        if (this.destroyed) {
            return;
        }
        scanHandler.removeMessages(11);
        if (this.leftDeviceInfo == null || this.rightDeviceInfo == null) {
            scanHandler.removeMessages(35);
            scanHandler.sendEmptyMessage(35);
            return;
        }
        // The payload is built by AdvertiseHelper from both earpieces' scan data. A null payload
        // is handled the same way as missing data.
        byte[] dataAdvertise = AdvertiseHelper.buildAdvertiseData(this.leftDeviceInfo, this.rightDeviceInfo, 2);
        if (dataAdvertise == null) {
            scanHandler.removeMessages(35);
            scanHandler.sendEmptyMessage(35);
        } else if (!this.advertising) {
            Logger.log("dataAdvertise  = " + ByteUtils.toHex(dataAdvertise));
            this.advertising = true;
            this.advertiseStarting = false;
            this.advertiseFailed = false;
            this.advertiseHelper.startAdvertising(dataAdvertise, this.advertiseCallback);
        }
    }

    private void handleDestroyedError() {
        if (this.destroyed) {
        }
    }

    private void handleDestroyedWipe() {
        if (this.destroyed) {
        }
    }


    private void stopAdvertise() {
        // A null helper counts as not stopped, so message 23 is posted without delay.
        boolean stopped = this.advertiseHelper != null ? this.advertiseHelper.stopAdvertising(this.advertiseCallback) : false;
        this.advertising = false;
        scanHandler.removeMessages(23);
        // Message 23 follows 500 ms after a reported stop and at once otherwise. The removal keeps
        // only one 23 pending.
        if (stopped) {
            scanHandler.sendEmptyMessageDelayed(23, 500L);
        } else {
            scanHandler.sendEmptyMessage(23);
        }
    }

    /**
     * Starts the box service for boxDevice, always over BLE. With no box, the box row is hidden
     * and nothing starts. A box already at 4 shows the error dialog instead.
     */
    private void startBoxOta() {
        if (this.boxDevice != null) {
            if (this.boxUpgradeState == 4) {
                handleDestroyedError();
                showErrorDialog(getString(R.string.box_headset_upgrade_error_pls_retry_later), getString(R.string.exit_upgrade), getString(R.string.re_upgrade));
                return;
            }
            Intent boxIntent = new Intent(NewOtaActivity.this, BOtaService.class);
            boxIntent.putExtra("ota_device_addr", this.boxDevice.getAddress());
            // The device itself is passed under the name key, next to its address string.
            boxIntent.putExtra("ota_device_name", this.boxDevice);
            boxIntent.putExtra("is_ble_ota", true);
            this.boxSending = true;
            this.boxRestarted = false;
            // The first start gives state 1. Any later start, after the state-2 failure, gives 3,
            // which the failure handler then treats as final.
            if (this.boxUpgradeState == 0) {
                this.boxUpgradeState = 1;
            } else {
                this.boxUpgradeState = 3;
            }
            // Android 8 and later restrict starting services from the background, so the
            // foreground variant is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(boxIntent);
                return;
            }
            startService(boxIntent);
            return;
        }
        findViewById(R.id.box_progress_layout).setVisibility(View.GONE);
    }

    /**
     * Starts the left earpiece service and passes isBle as is_ble_ota; message 18 always passes
     * false. A null device hides the left row and keeps state 0, so when the right earpiece
     * finishes, message 29 turns this into a failure.
     */
    private void startLOtaService(BluetoothDevice device, boolean isBle) {
        if (device != null) {
            Logger.log("startLOtaService leftUpgradeState = " + this.leftUpgradeState);
            if (this.leftUpgradeState == 4) {
                handleDestroyedError();
                showErrorDialog(getString(R.string.left_headset_upgrade_error_pls_retry_later), getString(R.string.exit_upgrade), getString(R.string.re_upgrade));
                return;
            }
            Intent leftIntent = new Intent(NewOtaActivity.this, LOtaService.class);
            leftIntent.putExtra("ota_device_addr", device.getAddress());
            leftIntent.putExtra("ota_device_name", device);
            leftIntent.putExtra("is_ble_ota", isBle);
            this.leftProgressing = true;
            this.leftRestarted = false;
            // The same rule as the box applies: 1 on the first start, 3 on a restart.
            if (this.leftUpgradeState != 0) {
                this.leftUpgradeState = 3;
            }else{
                this.leftUpgradeState = 1;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(leftIntent);
                return;
            }
            startService(leftIntent);
            return;
        }
        findViewById(R.id.left_progress_layout).setVisibility(View.GONE);
    }

    /**
     * Shows at most one error dialog at a time. It stops advertising and every service and shows
     * msg in the result text. It also sets dialogShown and finishing, so the handler switch and
     * the timer stop. Confirm ends with RESULT_CANCELED, and cancel only hides the text.
     */
    private void showErrorDialog(String msg, String confirmText, String cancelText) {
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            return;
        }
        this.dialogShown = true;
        this.errorDialog = new ConfirmDialog(NewOtaActivity.this);
        this.errorDialog.setContent(msg, confirmText, cancelText);
        this.errorDialog.hideExtras();
        stopAdvertise();
        this.resultText.setText(msg);
        this.resultText.setVisibility(View.VISIBLE);
        stopAllServices();
        this.errorDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // destroyed blocks the receiver and the handler switch before 31 is sent.
                NewOtaActivity.this.setResult(RESULT_CANCELED);
                NewOtaActivity.this.destroyed = true;
                stopAllServices();
                NewOtaActivity.this.scanHandler.removeMessages(31);
                NewOtaActivity.this.scanHandler.sendEmptyMessageDelayed(31, 500L);
            }

            @Override
            public void onCancel() {
                NewOtaActivity.this.resultText.setVisibility(View.GONE);
            }
        });
        this.finishing = true;
        this.errorDialog.show();
    }

    /**
     * Mirror of startLOtaService for the right earpiece. A null device hides the right row and
     * keeps state 0, which message 30 turns into a failure when the left finishes.
     */
    private void startROtaService(BluetoothDevice device, boolean isBleOta) {
        if (device != null) {
            if (rightUpgradeState == 4) {
                handleDestroyedError();
                showErrorDialog(getString(R.string.right_headset_upgrade_error_pls_retry_later), getString(R.string.exit_upgrade), getString(R.string.re_upgrade));
                return;
            }
            Intent rightIntent = new Intent(NewOtaActivity.this, ROtaService.class);
            rightIntent.putExtra("ota_device_addr", device.getAddress());
            rightIntent.putExtra("ota_device_name", device);
            rightIntent.putExtra("is_ble_ota", isBleOta);
            rightProgressing = true;
            rightRestarted = false;
            if (rightUpgradeState != 0) {
                rightUpgradeState = 3;
            }else{
                rightUpgradeState = 1;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(rightIntent);
                return;
            }
            startService(rightIntent);
            return;
        }
        findViewById(R.id.right_progress_layout).setVisibility(View.GONE);
    }


    /**
     * The state only moves upward. For example, raising a finished part to 4 leaves it at 5.
     */
    private void raiseLeftState(int state) {
        if (leftUpgradeState < state) {
            leftUpgradeState = state;
        }
    }

    private void raiseRightState(int state) {
        if (rightUpgradeState < state) {
            rightUpgradeState = state;
        }
    }

    private void raiseBoxState(int state) {
        if (boxUpgradeState < state) {
            boxUpgradeState = state;
        }
    }


    @Override
    public void onSppDeviceFound(BluetoothDevice device, int rssi) {
        super.onSppDeviceFound(device, rssi);
        if (!this.destroyed && device != null && rssi >= minRssi && !boxSending && boxProgress <= 0 && headsetUpgradeDone) {
            if (!ByteUtils.isNotEmpty(device.getName())) {
                return;
            }
            if (!device.getName().contains("EWB")) {
                return;
            }
            // The stronger signal wins. The current box is replaced when its stored value is 0 or
            // lower than this rssi. Stored values come from onBleResultsFiltered and from here,
            // keyed by lower-cased address.
            rssiByAddress.put(device.getAddress().toLowerCase(), rssi);
            if (this.boxDevice == null || rssiByAddress.get(this.boxDevice.getAddress().toLowerCase()) == 0 || rssiByAddress.get(this.boxDevice.getAddress().toLowerCase()) < rssi) {
                this.boxDevice = device;
                Logger.log("EWB  " + device.getName());
            }
        }
    }


    /**
     * With acquire true, it creates and takes a partial wake lock with ON_AFTER_RELEASE. With
     * false, it releases the held lock and drops it, and does nothing if no lock is held.
     */
    void setWakeLock(Context context, boolean acquire) {
        if (acquire) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getPackageName());
            this.wakeLock.acquire();
            return;
        }
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }


    /**
     * Handles the nine actions registered in onCreate, but only while the activity is not
     * destroyed. A progress value above 0 updates that part. A missing or zero value falls through
     * to the over and failed cases.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!NewOtaActivity.this.destroyed) {
                String action = intent.getAction();
                // The default of -1 means status broadcasts without a progress extra go to the
                // second switch.
                int progress = intent.getIntExtra("progress", -1);

                if (!ByteUtils.isEmpty(action)) {
                    if (progress > 0) {
                        switch (action) {
                            case "com.onemore.app.smartheadset.android.ota.left.pro":
                                NewOtaActivity.this.leftProgressBar.setProgress(progress);
                                NewOtaActivity.this.leftProgress = progress;
                                // A progress report after a failed broadcast means the part is
                                // sending again, so the pending failure check (message 6) is
                                // dropped.
                                if (NewOtaActivity.this.leftErrorPending) {
                                    NewOtaActivity.this.scanHandler.removeMessages(6);
                                    NewOtaActivity.this.leftErrorPending = false;
                                }
                                // The first report after an idle spell sets leftProgressing and
                                // cancels any pending over dialog (message 14). Reaching 100
                                // clears the flag.
                                if (NewOtaActivity.this.leftProgressing || NewOtaActivity.this.leftProgress >= 100) {
                                    if (NewOtaActivity.this.leftProgress == 100) {
                                        NewOtaActivity.this.leftProgressing = false;
                                        break;
                                    }
                                } else {
                                    NewOtaActivity.this.leftProgressing = true;
                                    NewOtaActivity.this.scanHandler.removeMessages(14);
                                    break;
                                }
                                break;
                            case "com.onemore.app.smartheadset.android.ota.right.pro":
                                NewOtaActivity.this.rightProgressBar.setProgress(progress);
                                NewOtaActivity.this.rightProgress = progress;
                                // Same recovery rule for the right earpiece, whose failure check
                                // is message 7.
                                if (NewOtaActivity.this.rightErrorPending) {
                                    NewOtaActivity.this.scanHandler.removeMessages(7);
                                    NewOtaActivity.this.rightErrorPending = false;
                                }
                                if (NewOtaActivity.this.rightProgressing || NewOtaActivity.this.rightProgress >= 100) {
                                    if (NewOtaActivity.this.rightProgress == 100) {
                                        NewOtaActivity.this.rightProgressing = false;
                                        break;
                                    }
                                } else {
                                    NewOtaActivity.this.rightProgressing = true;
                                    NewOtaActivity.this.scanHandler.removeMessages(14);
                                    break;
                                }
                                break;
                            case "com.onemore.app.smartheadset.android.ota.box.pro":
                                NewOtaActivity.this.boxProgressBar.setProgress(progress);
                                NewOtaActivity.this.boxProgress = progress;
                                // Same recovery rule for the box, whose failure check is message
                                // 8.
                                if (NewOtaActivity.this.boxErrorPending) {
                                    NewOtaActivity.this.scanHandler.removeMessages(8);
                                    NewOtaActivity.this.boxErrorPending = false;
                                }
                                if (NewOtaActivity.this.boxSending || NewOtaActivity.this.boxProgress >= 100) {
                                    if (NewOtaActivity.this.boxProgress == 100) {
                                        NewOtaActivity.this.boxSending = false;
                                        break;
                                    }
                                } else {
                                    NewOtaActivity.this.boxSending = true;
                                    NewOtaActivity.this.scanHandler.removeMessages(14);
                                    break;
                                }
                                break;
                            default:
                                return;
                        }
                        // Only the three progress actions reach this point, because unknown
                        // actions already returned in the default case.
                        if (action.equals("com.onemore.app.smartheadset.android.ota.left.pro")) {
                            NewOtaActivity.this.leftProgressText.setText(NewOtaActivity.this.getString(R.string.left_headset_progress) + progress + "%");
                        } else if (action.equals("com.onemore.app.smartheadset.android.ota.right.pro")) {
                            NewOtaActivity.this.rightProgressText.setText(NewOtaActivity.this.getString(R.string.right_headset_progress) + progress + "%");
                        } else if (action.equals("com.onemore.app.smartheadset.android.ota.box.pro")) {
                            NewOtaActivity.this.boxProgressText.setText(NewOtaActivity.this.getString(R.string.box_headset_progress) + progress + "%");
                        }
                        NewOtaActivity.this.updateTotalProgress();
                        return;
                    }
                    switch (action) {
                        // Left done: the state becomes 5, the service stops, and the right state
                        // picks the next step. If the right is at 2 and waiting after a failure,
                        // it gets its one restart through message 27. If the right is at 5,
                        // completion is checked. If the right is at 0, message 30 starts it or
                        // reports the failure.
                        case "com.onemore.app.smartheadset.android.ota.left.over":
                            NewOtaActivity.this.raiseLeftState(5);
                            Intent leftIntent = new Intent(NewOtaActivity.this, LOtaService.class);
                            NewOtaActivity.this.stopService(leftIntent);
                            NewOtaActivity.this.leftProgressing = false;
                            if (NewOtaActivity.this.rightUpgradeState == 2) {
                                if (!NewOtaActivity.this.rightRestarted) {
                                    NewOtaActivity.this.rightRestarted = true;
                                    NewOtaActivity.this.scanHandler.removeMessages(27);
                                    NewOtaActivity.this.scanHandler.sendEmptyMessage(27);
                                    return;
                                }
                                return;
                            } else if (NewOtaActivity.this.rightUpgradeState == 5) {
                                NewOtaActivity.this.checkUpgradeComplete();
                                return;
                            } else if (NewOtaActivity.this.rightUpgradeState == 0) {
                                NewOtaActivity.this.scanHandler.removeMessages(30);
                                NewOtaActivity.this.scanHandler.sendEmptyMessage(30);
                                return;
                            } else {
                                return;
                            }
                        // The failure is not final yet. Message 6 decides in 5 seconds unless
                        // progress arrives first.
                        case "com.onemore.app.smartheadset.android.ota.left.failed":
                            NewOtaActivity.this.leftProgressText.setText(NewOtaActivity.this.getString(R.string.left_headset_upgrade_error));
                            NewOtaActivity.this.leftErrorPending = true;
                            NewOtaActivity.this.leftProgressing = false;
                            NewOtaActivity.this.scanHandler.removeMessages(6);
                            NewOtaActivity.this.scanHandler.sendEmptyMessageDelayed(6, 5000L);
                            return;
                        case "com.onemore.app.smartheadset.android.ota.right.failed":
                            NewOtaActivity.this.rightProgressText.setText(NewOtaActivity.this.getString(R.string.right_headset_upgrade_error));
                            NewOtaActivity.this.rightErrorPending = true;
                            NewOtaActivity.this.rightProgressing = false;
                            NewOtaActivity.this.scanHandler.removeMessages(7);
                            NewOtaActivity.this.scanHandler.sendEmptyMessageDelayed(7, 5000L);
                            return;
                        // Right done: the mirror of the left case, using messages 26 and 29 for
                        // the left earpiece.
                        case "com.onemore.app.smartheadset.android.ota.right.over":
                            NewOtaActivity.this.raiseRightState(5);
                            Intent rightIntent = new Intent(NewOtaActivity.this, ROtaService.class);
                            NewOtaActivity.this.stopService(rightIntent);
                            NewOtaActivity.this.rightProgressing = false;
                            if (NewOtaActivity.this.leftUpgradeState == 2) {
                                if (!NewOtaActivity.this.leftRestarted) {
                                    NewOtaActivity.this.leftRestarted = true;
                                    NewOtaActivity.this.scanHandler.removeMessages(26);
                                    NewOtaActivity.this.scanHandler.sendEmptyMessage(26);
                                    return;
                                }
                                return;
                            } else if (NewOtaActivity.this.leftUpgradeState == 5) {
                                NewOtaActivity.this.checkUpgradeComplete();
                                return;
                            } else if (NewOtaActivity.this.leftUpgradeState == 0) {
                                NewOtaActivity.this.scanHandler.removeMessages(29);
                                NewOtaActivity.this.scanHandler.sendEmptyMessage(29);
                                return;
                            } else {
                                return;
                            }
                        // Box done: the same completion check decides whether the wipe phase
                        // begins.
                        case "com.onemore.app.smartheadset.android.ota.box.over":
                            NewOtaActivity.this.raiseBoxState(5);
                            Intent boxIntent = new Intent(NewOtaActivity.this, BOtaService.class);
                            NewOtaActivity.this.stopService(boxIntent);
                            NewOtaActivity.this.boxSending = false;
                            NewOtaActivity.this.checkUpgradeComplete();
                            return;
                        // As with the earpieces, message 8 decides in 5 seconds unless box
                        // progress arrives first.
                        case "com.onemore.app.smartheadset.android.ota.box.failed":
                            NewOtaActivity.this.boxProgressText.setText(NewOtaActivity.this.getString(R.string.box_headset_upgrade_error));
                            NewOtaActivity.this.boxErrorPending = true;
                            NewOtaActivity.this.boxSending = false;
                            NewOtaActivity.this.scanHandler.removeMessages(8);
                            NewOtaActivity.this.scanHandler.sendEmptyMessageDelayed(8, 5000L);
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    };

    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        protected Object clone() throws CloneNotSupportedException {
            Log.d("advlog", "Advertise clone================");
            return super.clone();
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.d("advlog", "Advertise onStartFailure errorCode=" + errorCode);
            String errorMsg = "";
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
                errorMsg = "Advertise Failed to start advertising as the advertise data to be broadcasted is larger than 31 bytes.";
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                errorMsg = "Advertise Failed to start advertising because no advertising instance is available.";
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                errorMsg = "Advertise Failed to start advertising as the advertising is already started";
                Log.e("advlog", errorMsg);
                return;
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
                errorMsg = "Advertise Operation failed due to an internal error";
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                errorMsg = "Advertise This feature is not supported on this platform";
            } else {
                return;
            }
            Log.e("advlog", errorMsg);
            NewOtaActivity.this.advertising = false;
            NewOtaActivity.this.advertiseStarting = false;
            NewOtaActivity.this.advertiseFailed = false;
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingInEffect) {
            super.onStartSuccess(settingInEffect);
            if (settingInEffect != null) {
                Log.d("advlog", "Advertise onStartSuccess TxPowerLv=" + settingInEffect.getTxPowerLevel() + " mode=" + settingInEffect.getMode() + " timeout=" + settingInEffect.getTimeout());
            } else {
                Log.d("advlog", "Advertise onStartSuccess, settingInEffect is null");
            }
            // While the box is still missing and idle, a BLE scan (message 5) begins 2 seconds
            // after advertising starts.
            if (NewOtaActivity.this.advertising && NewOtaActivity.this.boxDevice == null && NewOtaActivity.this.boxProgress <= 0 && !NewOtaActivity.this.boxSending) {
                NewOtaActivity.this.scanHandler.removeMessages(5);
                NewOtaActivity.this.scanHandler.sendEmptyMessageDelayed(5, 2000L);
            }
        }
    };


    /**
     * Lets onBleScanStopped rescan once before it accepts success without matched versions.
     */
    private boolean firstSuccessPending = true;

    private int idleCounter = 0;
    private int waitCounter = 0;
    /**
     * Counts the extra scans made while waiting for a box. After three of them, the box bar is
     * advanced by message 35.
     */
    private int retryCount = 0;

    @Override
    public void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);
        if (!this.destroyed && !this.dialogShown) {
            String msgStr = "";
            String neButStr = "";
            String poButStr = "";
            switch (msg.what) {
                case 2:
                    // Elapsed time shown as mm:ss; for example, 125 seconds gives 02:05. It
                    // refreshes every 300 ms until the wipe screen is shown or finishing is set.
                    if (this.startTime > 0) {
                        int useTime = (int) ((System.currentTimeMillis() - this.startTime) / 1000);
                        int durationMin = useTime / 60;
                        int durationSec = useTime % 60;
                        msgStr = getString(R.string.time_upgrade) + formatTwoDigits(durationMin) + ":" + formatTwoDigits(durationSec);
                        durationText.setText(msgStr);
                    }
                    if (!this.wipeFlashShown && !this.finishing) {
                        this.scanHandler.removeMessages(2);
                        this.scanHandler.sendEmptyMessageDelayed(2, 300L);
                        return;
                    }
                    return;
                case 3:
                    // Each tick takes 3 seconds. Starting from 20, the layout hides after 21
                    // ticks, about 63 seconds.
                    this.countdownSeconds--;
                    updateCountdown();
                    if (this.countdownSeconds >= 0) {
                        this.scanHandler.removeMessages(3);
                        this.scanHandler.sendEmptyMessageDelayed(3, 3000L);
                        return;
                    }
                    return;
                case 5:
                case 10:
                case 32:
                    // Messages 5, 10 and 32 all start a BLE scan.
                    requestLocationAndScan(true);
                    return;
                case 6:
                    // Left failure check. A left still at 0, 1 or 2 with no progress gets one
                    // restart: its state becomes 2. If the right is done, failed or absent,
                    // message 26 restarts the left in 3 seconds. If the right never started, the
                    // right is started through 19. A failure after progress or after a restart
                    // (state 3) becomes 4 and shows the error dialog.
                    if (this.leftUpgradeState <= 2 && this.leftProgress <= 0) {
                        if (this.leftUpgradeState != 2) {
                            stopService(new Intent(NewOtaActivity.this, LOtaService.class));
                            raiseLeftState(2);
                            if (rightUpgradeState == 5 || rightUpgradeState == 2 || rightDevice == null) {
                                // Example: the left fails at 0 percent in state 1 while the right
                                // runs in state 1. The left becomes 2 and waits. When the right's
                                // over arrives, the receiver sees the left at 2 and posts 26, so
                                // the left restarts 3 seconds later in state 3.
                                if (!leftRestarted) {
                                    leftRestarted = true;
                                    scanHandler.removeMessages(26);
                                    scanHandler.sendEmptyMessage(26);
                                    return;
                                }
                                return;
                            } else if (this.rightUpgradeState == 0) {
                                onStopAdvertisingMessage();
                                scanHandler.removeMessages(19);
                                scanHandler.sendEmptyMessageDelayed(19, 3000L);
                                return;
                            } else {
                                return;
                            }
                        }
                        return;
                    } else if (this.leftUpgradeState != 4) {
                        stopService(new Intent(NewOtaActivity.this, LOtaService.class));
                        raiseLeftState(4);
                        handleDestroyedError();
                        msgStr = getString(R.string.left_headset_upgrade_error_pls_retry_later);
                        neButStr = getString(R.string.exit_upgrade);
                        poButStr = getString(R.string.re_upgrade);
                        break;
                    } else {
                        return;
                    }
                case 7:
                    // Mirror of the left check, using messages 27 and 18 and the left earpiece's
                    // state.
                    if (this.rightUpgradeState <= 2 && this.rightProgress <= 0) {
                        if (this.rightUpgradeState != 2) {
                            stopService(new Intent(NewOtaActivity.this, ROtaService.class));
                            raiseRightState(2);
                            if (leftUpgradeState == 5 || leftUpgradeState == 2 || leftDevice == null) {
                                if (!rightRestarted) {
                                    rightRestarted = true;
                                    this.scanHandler.removeMessages(27);
                                    this.scanHandler.sendEmptyMessage(27);
                                    return;
                                }
                                return;
                            } else if (leftUpgradeState == 0) {
                                onStopAdvertisingMessage();
                                scanHandler.removeMessages(18);
                                scanHandler.sendEmptyMessageDelayed(18, 3000L);
                                return;
                            } else {
                                return;
                            }
                        }
                        return;
                    } else if (this.rightUpgradeState != 4) {
                        stopService(new Intent(NewOtaActivity.this, ROtaService.class));
                        raiseRightState(4);
                        handleDestroyedError();
                        msgStr = getString(R.string.right_headset_upgrade_error_pls_retry_later);
                        neButStr = getString(R.string.exit_upgrade);
                        poButStr = getString(R.string.re_upgrade);
                        break;
                    } else {
                        return;
                    }
                case 8:
                    // Box failure check. A first failure with no progress restarts once through
                    // 28. A later failure, unless the box is already at 4, stops the service and
                    // hands the bar to message 35, which steps it to 100 instead of showing an
                    // error.
                    if (this.boxUpgradeState <= 2 && this.boxProgress <= 0) {
                        if (this.boxUpgradeState != 2) {
                            stopService(new Intent(NewOtaActivity.this, BOtaService.class));
                            raiseBoxState(2);
                            if (!this.boxRestarted) {
                                this.boxRestarted = true;
                                this.scanHandler.removeMessages(28);
                                this.scanHandler.sendEmptyMessage(28);
                                return;
                            }
                            return;
                        }
                        return;
                    } else if (this.boxUpgradeState != 4) {
                        stopService(new Intent(NewOtaActivity.this, BOtaService.class));
                        this.scanHandler.removeMessages(35);
                        this.scanHandler.sendEmptyMessage(35);
                        return;
                    } else {
                        return;
                    }
                case 9:
                    // General headset error, using the same buttons as the per-part errors.
                    showErrorDialog(getString(R.string.headset_upgrade_error_pls_retry_later), getString(R.string.exit_upgrade), getString(R.string.re_upgrade));
                    return;
                case 11:
                    handleDestroyedWipe();
                    return;
                case 14:
                    showOverDialog();
                    return;
                case 16:
                    startAdvertising();
                    return;
                case 17:
                    // Runs only after the earpieces finish. With no box yet, it checks again every
                    // 5 seconds. Once a box is found and both earpieces are at 100, it stops
                    // scanning and advertising and starts the box 5 seconds later. boxSending
                    // stops this from happening twice.
                    if (!this.headsetUpgradeDone) {
                        return;
                    }
                    if (this.boxDevice == null) {
                        this.scanHandler.removeMessages(17);
                        this.scanHandler.sendEmptyMessageDelayed(17, 5000L);
                        return;
                    } else if (!this.boxSending && this.rightProgress >= 100 && this.leftProgress >= 100) {
                        this.boxSending = true;
                        stopBleScanDelayed();
                        stopAdvertise();
                        this.scanHandler.removeMessages(20);
                        this.scanHandler.sendEmptyMessageDelayed(20, 5000L);
                        return;
                    } else {
                        return;
                    }
                case 18:
                    startLOtaService(this.leftDevice, false);
                    return;
                case 19:
                    startROtaService(this.rightDevice, false);
                    return;
                case 20:
                    startBoxOta();
                    return;
                case 21:
                    // Fifteen seconds into the wipe screen, the timer stops and the over dialog is
                    // tried. It appears only if every part is at 4 or 5.
                    this.wipeFlashShown = true;
                    showOverDialog();
                    return;
                case 24:
                    // Turns the Bluetooth adapter off, then on again 500 ms later through message
                    // 25.
                    BtHelper.getBluetoothAdapter(this).disable();
                    this.scanHandler.removeMessages(25);
                    this.scanHandler.sendEmptyMessageDelayed(25, 500L);
                    return;
                case 25:
                    BtHelper.getBluetoothAdapter(this).enable();
                    // After the adapter is back on, the box service is started 3 seconds later,
                    // but only if the box phase has not begun.
                    if (!this.boxPhaseStarted) {
                        stopAdvertise();
                        this.scanHandler.removeMessages(20);
                        this.scanHandler.sendEmptyMessageDelayed(20, 3000L);
                        return;
                    }
                    return;
                case 26:
                    // Messages 26 and 27 restart the left or the right service after 3 seconds.
                    this.scanHandler.removeMessages(18);
                    this.scanHandler.sendEmptyMessageDelayed(18, 3000L);
                    return;
                case 27:
                    this.scanHandler.removeMessages(19);
                    this.scanHandler.sendEmptyMessageDelayed(19, 3000L);
                    return;
                case 28:
                    // Box restart: advertise again, post message 22 after 18 seconds, and start
                    // the box after 23 seconds.
                    startAdvertising();
                    this.scanHandler.removeMessages(22);
                    this.scanHandler.sendEmptyMessageDelayed(22, 18000L);
                    this.scanHandler.removeMessages(20);
                    this.scanHandler.sendEmptyMessageDelayed(20, 23000L);
                    return;
                case 29:
                    // Sent when the right earpiece finishes while the left never started. With no
                    // left device the upgrade fails; otherwise the left starts in 3 seconds.
                    if (this.leftDevice == null) {
                        msgStr = getString(R.string.upgrade_failed_pls_retry_later);
                        neButStr = getString(R.string.confirm);
                        poButStr = getString(R.string.cancel);
                        break;
                    } else {
                        onStopAdvertisingMessage();
                        this.scanHandler.removeMessages(18);
                        this.scanHandler.sendEmptyMessageDelayed(18, 3000L);
                        return;
                    }
                case 30:
                    // Mirror for the left earpiece finishing while the right never started.
                    if (this.rightDevice == null) {
                        msgStr = getString(R.string.upgrade_failed_pls_retry_later);
                        neButStr = getString(R.string.confirm);
                        poButStr = getString(R.string.cancel);
                        break;
                    } else {
                        onStopAdvertisingMessage();
                        this.scanHandler.removeMessages(19);
                        this.scanHandler.sendEmptyMessageDelayed(19, 3000L);
                        return;
                    }
                case 35:
                    // 逐步推进盒子进度直到100%
                    this.boxSending = true;
                    // One percent is added every 300 ms. Starting from -1 this takes 101 steps,
                    // about 30 seconds. At 100 the box counts as done, and completion is checked
                    // as after a box over broadcast.
                    this.boxProgress++;
                    if (this.boxProgress > 100) {
                        this.boxProgress = 100;
                    }
                    boxProgressBar.setProgress(this.boxProgress);
                    boxProgressText.setText(getString(R.string.box_headset_progress) + this.boxProgress + "%");
                    updateTotalProgress();
                    this.scanHandler.removeMessages(35);
                    if (this.boxProgress == 100) {
                        raiseBoxState(5);
                        Intent boxIntent = new Intent(NewOtaActivity.this, BOtaService.class);
                        NewOtaActivity.this.stopService(boxIntent);
                        this.boxSending = false;
                        checkUpgradeComplete();
                        return;
                    }
                    this.scanHandler.sendEmptyMessageDelayed(35, 300L);
                    return;
                default:
                    return;
            }
            showErrorDialog(msgStr, neButStr, poButStr);
        }
    }

    /**
     * Pads a value to two digits: 5 gives "05" and 12 stays "12".
     */
    public String formatTwoDigits(int tm) {
        return (tm >= 10 ? "" : "0") + tm;
    }


    @Override
    public void onBleResultsFiltered(List<ScanResult> entries) {
        super.onBleResultsFiltered(entries);
        if (!this.destroyed && entries != null && entries.size() > 0 && !this.boxSending && this.boxProgress <= 0) {
            if (!this.headsetUpgradeDone) {
                return;
            }
            String deviceName;
            for (int i = 0; i < entries.size(); i++) {
                // Entries below minRssi are skipped entirely, so their value is never
                // stored.
                if (entries.get(i).getRssi() >= minRssi) {
                    this.rssiByAddress.put(entries.get(i).getDevice().getAddress().toLowerCase(), entries.get(i).getRssi());
                    deviceName = entries.get(i).getDevice().getName();
                    // When the device has no name, the scan record's name is used instead, if it is not
                    // empty.
                    if (ByteUtils.isBlank(deviceName) && entries.get(i).getScanRecord() != null && ByteUtils.isNotEmpty(entries.get(i).getScanRecord().getDeviceName())) {
                        deviceName = entries.get(i).getScanRecord().getDeviceName();
                    }
                    if (ByteUtils.isNotEmpty(deviceName) && deviceName.contains("EWB")) {
                        if (this.boxDevice == null || rssiByAddress.get(this.boxDevice.getAddress().toLowerCase()) == 0 || rssiByAddress.get(this.boxDevice.getAddress().toLowerCase()) < entries.get(i).getRssi()) {
                            // Besides the signal rule, matchesFilter must also accept the
                            // entry.
                            if (matchesFilter(entries.get(i))) {
                                this.boxDevice = entries.get(i).getDevice();
                                Logger.log("EWB  " + deviceName);
                            }
                        }
                    }
                }
            }
        } else {
            // These logs show which gate kept this scan from choosing a box.
            Logger.log("isDestroy =   " + this.destroyed);
            Logger.log("boxSending =   " + this.boxSending);
            Logger.log("boxProgress>0" + (this.boxProgress > 0));
            Logger.log("!isHeadsetOTAFinish" + !this.headsetUpgradeDone);
        }
    }

    @Override
    public void onScanResults(List<ScanResult> results) {
        super.onScanResults(results);
        if (!this.versionMatched && this.boxPhaseStarted && !this.destroyed && results != null && results.size() > 0) {
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).getScanRecord() == null) {
                    continue;
                }
                String contentHex = ByteUtils.toHex(results.get(i).getScanRecord().getBytes());
                if (contentHex.contains("42455354") && contentHex.substring(12, 20).equals("42455354")) {
                    this.versionInfoByAddress.put(results.get(i).getDevice().getAddress().toLowerCase(), results.get(i));
                }
            }
            ScanResult leftScan = this.versionInfoByAddress.get(this.leftDeviceInfo.getBleAddress().toLowerCase());
            ScanResult rightScan = this.versionInfoByAddress.get(this.rightDeviceInfo.getBleAddress().toLowerCase());
            if (leftScan != null && rightScan != null) {
                BleScanData oneLeftInfo = new BleScanData();
                BleScanData oneRightInfo = new BleScanData();
                oneLeftInfo.parse(leftScan);
                oneRightInfo.parse(rightScan);
                if (oneLeftInfo.getPairCode() == oneRightInfo.getPairCode() && oneRightInfo.getPairCode() >= 0) {
                    this.versionMatched = true;
                    int versionLeft = oneLeftInfo.getVersion();
                    int versionRight = oneRightInfo.getVersion();
                    // 版本号低于1196视为该耳机升级失败
                    if (versionRight < 1196) {
                        showErrorDialog(getString(R.string.right_headset_upgrade_error_pls_retry_later), getString(R.string.exit_upgrade), getString(R.string.re_upgrade));
                    } else if (versionLeft < 1196) {
                        showErrorDialog(getString(R.string.left_headset_upgrade_error_pls_retry_later), getString(R.string.exit_upgrade), getString(R.string.re_upgrade));
                    } else {
                        // Both versions pass: advertising and scanning stop, and the over dialog
                        // (message 14) is tried 1 second later.
                        onStopAdvertisingMessage();
                        stopBleScanDelayed();
                        this.scanHandler.removeMessages(14);
                        this.scanHandler.sendEmptyMessageDelayed(14, 1000L);
                    }
                }
            }
        }
    }




    @Override
    protected void initViews() {
        this.leftProgressBar = findViewById(R.id.left_progress);
        this.leftProgressText = findViewById(R.id.left_progress_text);
        this.rightProgressBar = findViewById(R.id.right_progress);
        this.rightProgressText = findViewById(R.id.right_progress_text);
        this.boxProgressBar = findViewById(R.id.box_progress);
        this.boxProgressText = findViewById(R.id.box_progress_text);
        this.durationText = findViewById(R.id.duration_text);
        this.isBleText = findViewById(R.id.is_ble_text);
        this.wipeFlashTimeText = findViewById(R.id.wipe_flash_time);
        this.wipeFlashLayout = findViewById(R.id.wipe_flash_layout);
        this.totalProgressBar = findViewById(R.id.totle_progress);
        this.totalProgressText = findViewById(R.id.totle_progress_text);
        this.resultText = findViewById(R.id.result_text);

    }

    @Override
    protected void initData() {
    }

    @Override
    public void onBackPressed() {
        onExitRequested();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during the upgrade.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Scan timeout for the base scanner, 30 seconds.
        this.scanTimeout = 30000L;
        // The setContentView override also binds the views and takes the wake lock.
        setContentView(R.layout.activity_upgrade);
        this.advertiseHelper = new AdvertiseHelper();
        this.leftDevice = getIntent().getParcelableExtra("device_left");
        this.rightDevice = getIntent().getParcelableExtra("device_right");
        this.boxDevice = getIntent().getParcelableExtra("device_box");
        Logger.log("NewOtaActivity leftDevice = " + this.leftDevice);
        Logger.log("NewOtaActivity rightDevice = " + this.rightDevice);
        Logger.log("NewOtaActivity boxDevice = " + this.boxDevice);
        this.leftDeviceInfo = (BleScanData) getIntent().getSerializableExtra("device_left_info");
        this.rightDeviceInfo = (BleScanData) getIntent().getSerializableExtra("device_right_info");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.left.pro");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.right.pro");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.box.pro");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.left.failed");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.right.failed");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.box.failed");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.left.over");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.right.over");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.box.over");
        localBroadcastManager.registerReceiver(this.progressReceiver, intentFilter);
        this.startTime = System.currentTimeMillis();
        this.scanHandler.sendEmptyMessage(2);
        // Stops any advertising still running before the earpiece services start.
        onStopAdvertisingMessage();
        if (this.leftDevice != null) {
            this.scanHandler.removeMessages(18);
            this.scanHandler.sendEmptyMessageDelayed(18, 3000L);
        }
        if (this.rightDevice != null) {
            this.scanHandler.removeMessages(19);
            this.scanHandler.sendEmptyMessageDelayed(19, 5000L);
        }
    }

    @Override
    protected void onDestroy() {
        if (this.unbinder != null) {
            this.unbinder.unbind();
        }
        onStopAdvertisingMessage();
        localBroadcastManager.unregisterReceiver(this.progressReceiver);
        super.onDestroy();
        setWakeLock(getApplicationContext(), false);
    }

    @Override
    public void setContentView(int layoutId) {
        super.setContentView(layoutId);
        this.unbinder = ButterKnife.bind(this);
        setWakeLock(getApplicationContext(), true);
    }

    @Override
    public void onBleScanStopped() {
        super.onBleScanStopped();
        if (!this.destroyed) {
            if (this.leftProgress >= 100 && this.rightProgress >= 100 && this.headsetUpgradeDone) {
                if (!this.advertising || this.boxDevice != null || this.boxSending || !this.headsetUpgradeDone) {
                    if (this.boxPhaseStarted && !this.versionMatched) {
                        if (this.firstSuccessPending) {
                            this.firstSuccessPending = false;
                            this.scanHandler.removeMessages(10);
                            this.scanHandler.sendEmptyMessage(10);
                            return;
                        }

                        // Second stop without matched versions: the pending rescan is dropped and
                        // a success dialog is shown.
                        this.scanHandler.removeMessages(10);
                        ConfirmDialog okDialog = new ConfirmDialog(NewOtaActivity.this);
                        okDialog.setContent(getString(R.string.upgrade_success), null, null);
                        stopAdvertise();
                        okDialog.hideExtras();
                        this.resultText.setText(getString(R.string.upgrade_success));
                        this.resultText.setVisibility(View.VISIBLE);
                        okDialog.setListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                NewOtaActivity.this.scanHandler.removeMessages(31);
                                NewOtaActivity.this.scanHandler.sendEmptyMessage(31);
                            }

                            @Override
                            public void onCancel() {
                                // Cancel re-arms the single rescan and starts a new scan at once.
                                NewOtaActivity.this.firstSuccessPending = true;
                                NewOtaActivity.this.resultText.setVisibility(View.GONE);
                                NewOtaActivity.this.scanHandler.removeMessages(10);
                                NewOtaActivity.this.scanHandler.sendEmptyMessage(10);
                            }
                        });
                        okDialog.show();
                        return;
                    }
                    return;
                } else if (this.retryCount < 3) {
                    this.retryCount++;
                    this.scanHandler.removeMessages(5);
                    this.scanHandler.sendEmptyMessage(5);
                    return;
                } else {
                    this.scanHandler.removeMessages(35);
                    this.scanHandler.sendEmptyMessage(35);
                    return;
                }
            }
        }
    }

    @Override
    public void onStopAdvertisingMessage() {
        if (this.advertiseHelper != null) {
            this.advertiseHelper.stopAdvertising(this.advertiseCallback);
        }
    }

    @Override
    public void onResetAdvertisingMessage() {
        if (this.advertiseHelper != null) {
            byte[] data = new byte[]{0x00, 0x00, 0x00};
            Logger.log("dataAdvertise = 0x00,0x00,0x00");
            this.advertiseHelper.startAdvertising(data, this.advertiseCallback);
            scanHandler.removeMessages(22);
            scanHandler.sendEmptyMessageDelayed(22, 500L);
        }
    }


    protected void onExitRequested() {
        // When all parts have ended, even by failure, back exits at once with RESULT_OK.
        // Otherwise the user must confirm.
        if (this.leftUpgradeState >= 4 && this.rightUpgradeState >= 4 && this.boxUpgradeState >= 4) {
            setResult(RESULT_OK);
            this.destroyed = true;
            stopAllServices();
            this.scanHandler.removeMessages(31);
            this.scanHandler.sendEmptyMessage(31);
            return;
        }
        // Confirm stops advertising and the services, sets RESULT_CANCELED and destroyed, and
        // posts message 31 after 1.5 seconds. Cancel lets the upgrade continue.
        ConfirmDialog dialog = new ConfirmDialog(NewOtaActivity.this);
        dialog.setContent(getString(R.string.ota_exit_tips), null, null);
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                NewOtaActivity.this.stopAdvertise();
                NewOtaActivity.this.setResult(RESULT_CANCELED);
                NewOtaActivity.this.destroyed = true;
                NewOtaActivity.this.stopAllServices();
                NewOtaActivity.this.scanHandler.removeMessages(31);
                NewOtaActivity.this.scanHandler.sendEmptyMessageDelayed(31, 1500L);
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }
}
