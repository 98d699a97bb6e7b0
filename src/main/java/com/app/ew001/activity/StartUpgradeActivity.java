/*
 * Drives the earbud firmware-upgrade start screen. Once the bundled firmware files pass a checksum
 * check, a BLE scan collects marked advertisements and pairs a left and right earbud by pair code.
 * The pair's battery, signal and version are then checked, and the upgrade is offered. Accepting
 * it starts advertising an OTA request, and a second scan (BLE or classic SPP, chosen by isBleOta)
 * looks for the earbuds at the paired classic addresses. The steps are chained through scanHandler
 * messages: 34 starts the first scan, 15 polls for a pair, 33 checks the version, 5 rescans and 4
 * launches the OTA screen. The scan-stop callbacks retry up to three times, then reset state and
 * switch to the other OTA mode.
 */
package com.app.ew001.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ew001.application.Ew001Application;
import com.app.ew001.model.BleScanData;
import com.app.ew001.utils.AdvertiseHelper;
import com.app.ew001.utils.BinParser;
import com.app.ew001.utils.ByteUtils;
import com.app.ew001.utils.Logger;
import com.app.ew001.utils.RssiComparator;
import com.app.ew001.utils.TargetStore;
import com.app.ew001.views.ConfirmDialog;
import com.bitaxon.app.ew001.wizard.freebuds.R;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * BleScanBaseActivity supplies the inherited fields used here: scanHandler, destroyed,
 * pairLeftDevice and pairRightDevice, and the scan thresholds, along with the scan start and stop
 * calls.
 */
public class StartUpgradeActivity extends BleScanBaseActivity {
    /**
     * Classic SPP device for the right earbud. onSppDeviceFound sets it when the name contains EWR
     * and the address matches pairRightDevice's classic address. Only the classic OTA path uses
     * it.
     */
    private BluetoothDevice rightDevice;
    /**
     * BLE devices chosen by onBleResultsFiltered for the BLE OTA path. Both are reset at the start
     * of each filtered batch.
     */
    private BluetoothDevice bleLeftDevice;
    private BluetoothDevice bleRightDevice;

    /**
     * Marked first-scan results keyed by lowercase address, so repeated results for one earbud
     * keep only the latest. selectPairedDevices drains the map on each poll.
     */
    private Map<String, ScanResult> scanResultMap = new HashMap<>();
    /**
     * Copy of the drained results in rssiComparator order, rebuilt on every selectPairedDevices
     * call.
     */
    private List<ScanResult> sortedResults = new ArrayList<>();
    /**
     * Parsed candidates split by isLeftEar, cleared at the start of every pairing attempt and when
     * a round gives up.
     */
    private List<BleScanData> leftCandidates = new ArrayList<>();
    private List<BleScanData> rightCandidates = new ArrayList<>();
    /**
     * Latest RSSI per lowercase address seen in the second scan. onBleResultsFiltered reads it
     * when weighing a new result against the current pick. It is cleared only when a round gives
     * up.
     */
    private Map<String, Integer> rssiMap = new HashMap<>();
    /**
     * Set before asking the advertiser to start. It is cleared by the failure callback for four
     * listed error codes and by the give-up branches of the scan-stop callbacks. stopAdvertising
     * alone leaves it unchanged.
     */
    private boolean isAdvertising = false;
    /**
     * True once selectPairedDevices matches a pair. The second-scan callbacks ignore everything
     * until then.
     */
    private boolean isPaired = false;
    /**
     * Chooses the OTA mode. True means payload mode 4 and a BLE rescan; false means mode 1 and a
     * classic scan. It starts false and flips each time a round gives up.
     */
    private boolean isBleOta = false;
    /**
     * Once set, selectPairedDevices, checkUpgradeVersion and onScanResults return early, so the
     * up-to-date dialog appears only once.
     */
    private boolean isLatestVersion = false;
    private boolean isBleScanning = false;
    private RssiComparator rssiComparator;
    private AdvertiseHelper advertiser;
    private BluetoothDevice leftDevice;
    private String targetAddress = "";
    /**
     * Set when message 5 starts the second scan; after that, onScanResults stops refilling the
     * pairing map. Tapping the start button clears it.
     */
    private boolean rescanStarted = false;
    /**
     * Rescans done in the current advertising round. It is reset to 0 when the user accepts the
     * upgrade, and the scan-stop callbacks cap it at three.
     */
    private int rescanCount = 0;
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            // Callbacks that arrive after the screen closed, or after it handed over to the OTA
            // screen, are ignored.
            if (destroyed) {
                return;
            }
            Logger.d("ota", "onStartFailure errorCode=" + errorCode);
            // ALREADY_STARTED and unrecognised codes return before the reset below, so
            // isAdvertising stays true for them. The other four listed codes fall through and
            // clear it.
            switch (errorCode) {
                case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                    Logger.w("ota", "Failed to start advertising as the advertising is already started");
                    return;
                case ADVERTISE_FAILED_DATA_TOO_LARGE:
                    Logger.w("ota", "Failed to start advertising as the advertise data to be broadcasted " +
                            "is larger than 31 bytes.");

                    break;
                case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    Logger.w("ota", "This feature is not supported on this platform");
                    break;
                case ADVERTISE_FAILED_INTERNAL_ERROR:
                    Logger.w("ota", "Operation failed due to an internal error");

                    break;
                case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    Logger.w("ota", "Failed to start advertising because no advertising instance is available.");

                    break;
                default:
                    return;
            }
            isAdvertising = false;
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingInEffect) {
            super.onStartSuccess(settingInEffect);
            if (destroyed) {
                return;
            }
            if (settingInEffect != null) {
                Log.d("ota", "onStartSuccess TxPowerLv=" + settingInEffect.getTxPowerLevel() + " mode=" + settingInEffect.getMode() + " timeout=" + settingInEffect.getTimeout());
            } else {
                Log.d("ota", "onStartSuccess, settingInEffect is null");
            }
            // Waits 2 s after advertising starts, then message 5 launches the second scan in the
            // mode given by isBleOta.
            scanHandler.sendEmptyMessageDelayed(5, 2000);
        }
    };
    private View startButton;
    /**
     * This is the start button's label, reused as the status line by the scan and check steps.
     */
    private TextView statusText;
    private ImageView loadingIcon;
    private RotateAnimation loadingAnimation;
    private View rescanHintLayout;
    private View startHintLayout;
    private View startUpgradeLayout;
    private View scanLightLayout;
    private GifDrawable gifDrawable;


    /**
     * Checks the firmware version of the paired earbuds and offers the upgrade.
     */
    private void checkUpgradeVersion() {
        // These guards return silently once the up-to-date dialog has shown, or before a pair
        // exists.
        if (isLatestVersion) {
            return;
        }
        if (pairLeftDevice == null || pairRightDevice == null) {
            return;
        }
        Logger.d("checkUpgradeVersion =========== ");
        boolean isCheckDevice = checkDeviceState();
        if (!isCheckDevice) {
            return;
        }
        // Uses the lower of the two earbud versions, so one outdated earbud is enough to offer the
        // upgrade. With 1150 and 1120, the check uses 1120.
        int version = pairLeftDevice.getVersion();
        if (version > pairRightDevice.getVersion()) {
            version = pairRightDevice.getVersion();
        }
        statusText.setText(getString(R.string.check_bt_upgrade_version));
        // Version of the bundled firmware, 1196. Any version at or above it counts as current.
        int latestVersion=1100+96;
        if (version >= latestVersion) {
            isLatestVersion = true;
            statusText.setText(getString(R.string.update_status_no));
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setContent(getString(R.string.update_status_no), getString(R.string.confirm), null);
            dialog.hideExtras();
            dialog.setListener(new ConfirmDialog.ConfirmListener() {

                @Override
                public void onConfirm() {
                    finish();
                }

                @Override
                public void onCancel() {

                }
            });
            dialog.show();
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog(this);
        // A version prints as thousands, a dot, then the remainder: 1120 gives V1.120 and 1196
        // gives V1.196. The remainder is not zero-padded, so 1050 shows as V1.50.
        String oldVersion = "V" + version / 1000 + "." + version % 1000;
        String newVersion = "V" + latestVersion / 1000 + "." + latestVersion % 1000;
        String description = getString(R.string.new_version_update_log);
        dialog.setContent(String.format(getString(R.string.new_version_description), oldVersion, newVersion, description), getString(R.string.upgrade), getString(R.string.cancel));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm() {
                // Each accepted upgrade starts a fresh round of up to three rescans.
                rescanCount = 0;
                statusText.setText(getString(R.string.upgrade_preparation));
                startAdvertising();

            }

            @Override
            public void onCancel() {
                finish();
            }
        });
        dialog.show();
    }


    /**
     * Starts advertising the OTA request to the paired earbuds.
     */
    private void startAdvertising() {
        if (destroyed) {
            return;
        }
        if (pairLeftDevice == null || pairRightDevice == null) {
            return;
        }
        byte[] data = null;
        // The last argument selects the payload mode: 4 for BLE OTA, 1 for classic SPP OTA.
        if (isBleOta) {
            data = advertiser.buildAdvertiseData(pairLeftDevice, pairRightDevice, 4);
        } else {
            data = advertiser.buildAdvertiseData(pairLeftDevice, pairRightDevice, 1);
        }

        // With a null payload no advertising starts, so onStartSuccess never schedules message 5
        // and no second scan follows.
        if (data == null) {
            return;

        }
        // Only one start request is made at a time; a repeated confirm while isAdvertising is set
        // does nothing.
        if (!isAdvertising) {
            isAdvertising = true;
            advertiser.startAdvertising(data, advertiseCallback);
        }

    }

    /**
     * Checks battery level and signal strength of both earbuds.
     */
    private boolean checkDeviceState() {
        if (destroyed) {
            return false;
        }
        String tipText = null;
        boolean ret = true;
        // With either pair device missing, tipText stays null and ret stays true. The method then
        // reports success without a dialog.
        if (pairLeftDevice != null && pairRightDevice != null) {
            final int batteryLeft = pairLeftDevice.getBatteryLevel();
            final int batteryRight = pairRightDevice.getBatteryLevel();
            // Both battery levels are compared with maxRssi and both signal values with
            // minRssi. A failure shows a dialog offering a rescan or exit.
            if (batteryLeft >= maxRssi && batteryRight >= maxRssi) {
                if (pairLeftDevice.getRssi() < minRssi || pairRightDevice.getRssi() < minRssi) {
                    ret = false;
                    tipText = getString(R.string.headset_rssi_low);
                } else {
                    ret = true;
                }
            } else {
                // A battery level of zero or below on either side drops the pair without a dialog.
                // Message 34 then restarts the BLE scan after 1 s.
                if (batteryLeft <= 0 || batteryRight <= 0) {
                    scanResultMap.clear();
                    isPaired = false;
                    Logger.d("checkUpgradeVersion =========== ");
                    scanHandler.removeMessages(34);
                    scanHandler.sendEmptyMessageDelayed(34, 1000);
                    return false;
                }
                ret = false;
                tipText = getString(R.string.headset_battery_low);
            }
        }
        // A dialog appears only for the low-signal and low-battery cases, since tipText is null on
        // every other path.
        if (!ret && !ByteUtils.isBlank(tipText)) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setContent(tipText, getString(R.string.rescan_device), getString(R.string.exit_upgrade));
            dialog.setListener(new ConfirmDialog.ConfirmListener() {

                @Override
                public void onConfirm() {
                    // Rescan clears the collected results and the pair, so the next BLE scan
                    // searches from scratch.
                    scanResultMap.clear();
                    isPaired = false;
                    scanHandler.removeMessages(34);
                    scanHandler.sendEmptyMessageDelayed(34, 1000);
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
            dialog.show();
        }
        return ret;
    }

    /**
     * Picks a left and a right earbud with the same pair code from the scan results.
     */
    private boolean selectPairedDevices() {
        if (destroyed) {
            return false;
        }
        // Both early returns report success without touching the collected results.
        if (isLatestVersion) {
            return true;
        }
        if (isPaired) {
            return true;
        }
        leftCandidates.clear();
        rightCandidates.clear();
        // Draining the shared map means each poll sees only results collected since the previous
        // poll.
        List<ScanResult> entries = new ArrayList<>();
        entries.addAll(scanResultMap.values());
        scanResultMap.clear();
        Collections.sort(entries, rssiComparator);
        sortedResults.clear();
        sortedResults.addAll(entries);
        Logger.d("getRssi-------------------------");
        // Results that fail matchesFilter are dropped. The rest are split by isLeftEar, each list
        // keeping the rssiComparator order.
        for (int i = 0; i < sortedResults.size(); i++) {
            if (matchesFilter(sortedResults.get(i))) {
                BleScanData data = new BleScanData();
                data.parse(sortedResults.get(i));
                if (data.isLeftEar()) {
                    leftCandidates.add(data);
                } else {
                    rightCandidates.add(data);
                }
            }
        }
        Logger.d("getRssi-------------------------");

        pairLeftDevice = null;
        pairRightDevice = null;
        // Pairing is tried only when both sides have at least one candidate; otherwise both pair
        // fields stay null.
        if (leftCandidates.size() > 0 && rightCandidates.size() > 0) {
            isOtaSppName(targetAddress);

            // Takes the first left candidate, in sorted order, that has a right candidate with the
            // same non-negative pair code. With left codes [-1, 7] and right codes [3, 7], the
            // second left and second right are paired; -1 never pairs.
            for (int i = 0; i < leftCandidates.size(); i++) {
                for (int j = 0; j < rightCandidates.size(); j++) {
                    if (leftCandidates.get(i).getPairCode() == rightCandidates.get(j).getPairCode() &&
                            leftCandidates.get(i).getPairCode() >= 0) {
                        pairLeftDevice = leftCandidates.get(i);
                        pairRightDevice = rightCandidates.get(j);
                        isPaired = true;
                        break;
                    }
                }
                if (isPaired) {
                    break;
                }
            }


        }

        Logger.d("onBleScanResult ------------ isPairUp = " + isPaired);
        // On success, the 5 s poll is cancelled and the BLE scan is stopped through the base
        // class. Message 33 then runs the version check 1 s later.
        if (isPaired) {
            scanHandler.removeMessages(15);
            stopBleScanDelayed();
            scanHandler.removeMessages(33);
            scanHandler.sendEmptyMessageDelayed(33, 1000);
        }
        return isPaired;
    }


    /**
     * Decides whether the second scan has found enough to launch the OTA screen. pairLeftDevice
     * and pairRightDevice are required in every mode.
     */
    private boolean isOtaDeviceReady() {
        if (destroyed) {
            return false;
        }

        if (pairLeftDevice == null || pairRightDevice == null) {
            Logger.d("pairLeftDevice == null||pairRightDevice == null");
            return false;
        }


        // BLE OTA needs only the left BLE device; bleRightDevice may still be null.
        if (isBleOta) {

            if (bleLeftDevice != null) {
                return true;
            } else {
                return false;
            }

        } else if (Ew001Application.getInstance().isBleEnabled()) {
            // When the application reports BLE enabled, the classic path needs only the left SPP
            // device. That device is matched case-insensitively against the paired left classic
            // address.
            if (leftDevice == null || destroyed) {
                Logger.d("leftDevice == null  ||isDestroy");
                return false;
            }

            return pairLeftDevice.getClassicAddress().toLowerCase().equals(leftDevice.getAddress().toLowerCase());
        } else {
            Logger.d("checkOTADevice----------------------------");


            // Otherwise both SPP devices must be present, and each must match its paired classic
            // address.
            if (leftDevice == null || rightDevice == null || destroyed) {
                Logger.d("leftDevice == null || rightDevice == null ||isDestroy");

                return false;
            }

            boolean isEqualLeftValue = pairLeftDevice.getClassicAddress().toLowerCase().equals(leftDevice.getAddress().toLowerCase());
            boolean isEqualRightValue = pairRightDevice.getClassicAddress().toLowerCase().equals(rightDevice.getAddress().toLowerCase());
            return isEqualLeftValue && isEqualRightValue;

        }

    }

    /**
     * Reached through message 4, which the discovery callbacks push back with each find. It hands
     * the chosen devices to the OTA screen and closes this one.
     */
    private void startOtaActivity() {

        if (destroyed) {
            return;
        }

        // Returns without side effects when readiness fails, so a later message 4 can try again.
        if (!isOtaDeviceReady()) {
            return;
        }


        if (destroyed) {
            return;
        }

        // Cancels the pending rescan, then sets destroyed so the guarded methods here return
        // early. A second message 4 therefore cannot start the OTA screen again.
        scanHandler.removeMessages(5);
        destroyed=true ;

        Intent intent = null;
        // BLE OTA passes the BLE devices to BleOtaActivity; classic OTA passes the SPP devices to
        // NewOtaActivity. A missing device is simply left out of the intent.
        if (isBleOta) {
            intent = new Intent(this, BleOtaActivity.class);
            if (bleLeftDevice != null) {
                intent.putExtra("device_left", bleLeftDevice);
            }
            if (bleRightDevice != null) {
                intent.putExtra("device_right", bleRightDevice);
            }
            intent.putExtra("is_ble_ota", true);
        } else {
            intent = new Intent(this, NewOtaActivity.class);

            if (leftDevice != null) {
                intent.putExtra("device_left", leftDevice);
            }
            if (rightDevice != null) {
                intent.putExtra("device_right", rightDevice);
            }
            intent.putExtra("is_ble_ota", false);
        }


        // The left classic address is saved through TargetStore, and onCreate loads it again on
        // the next visit.
        if (pairLeftDevice != null) {
            intent.putExtra("device_left_info", pairLeftDevice);
            targetAddress = pairLeftDevice.getClassicAddress();
            TargetStore.save(targetAddress);
        }
        if (pairRightDevice != null) {
            intent.putExtra("device_right_info", pairRightDevice);
        }
        startActivity(intent);
        finish();
    }

    /**
     * The visibility check means repeated calls from both scan-start callbacks change the layouts,
     * text, button and animations only on the first switch to the scanning view.
     */
    private void showScanning() {
        if (scanLightLayout.getVisibility() != View.VISIBLE) {
            scanLightLayout.setVisibility(View.VISIBLE);
            startUpgradeLayout.setVisibility(View.INVISIBLE);
            loadingIcon.setVisibility(View.VISIBLE);
            int textResId;
            // The label tells the two scan phases apart: while advertising it shows the
            // preparation text.
            if (isAdvertising) {
                textResId = R.string.upgrade_preparation;
            } else {
                textResId = R.string.scanning_devices;
            }
            statusText.setText(getString(textResId));
            startButton.setEnabled(false);
            startLightAnimation();
            startLoadingAnimation();
        }
    }

    /**
     * Resets to the start screen. initViews calls it before gifDrawable exists, and
     * stopLightAnimation tolerates that.
     */
    private void showIdle() {
        scanLightLayout.setVisibility(View.INVISIBLE);
        startUpgradeLayout.setVisibility(View.VISIBLE);
        startHintLayout.setVisibility(View.VISIBLE);
        rescanHintLayout.setVisibility(View.GONE);
        statusText.setText(getString(R.string.start_upgrade));
        startButton.setEnabled(true);
        stopAdvertising();
        stopLightAnimation();
        cancelLoadingAnimation();
        loadingIcon.setVisibility(View.GONE);
    }

    /**
     * Same reset as showIdle, but with the rescan hint shown. It is reached when a pairing poll
     * ends unpaired or an OTA round gives up.
     */
    private void showRescan() {
        scanLightLayout.setVisibility(View.INVISIBLE);
        startUpgradeLayout.setVisibility(View.VISIBLE);
        startHintLayout.setVisibility(View.GONE);
        rescanHintLayout.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.rescan_device));
        startButton.setEnabled(true);
        stopAdvertising();
        stopLightAnimation();
        cancelLoadingAnimation();
        loadingIcon.setVisibility(View.GONE);
    }

    /**
     * The null check covers calls made before advertiser is assigned in onCreate.
     */
    private void stopAdvertising() {
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
    }

    /**
     * Starts the endless rotation of the loading icon.
     */
    private void startLoadingAnimation() {
        // Built once and reused: a reverse full turn (360 to 0 degrees) about the icon's centre,
        // 1000 ms per turn at constant speed, repeating until cancelled.
        if (loadingAnimation == null) {
            loadingAnimation = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            loadingAnimation.setDuration(1000);
            loadingAnimation.setRepeatCount(Animation.INFINITE);
            loadingAnimation.setInterpolator(new LinearInterpolator());
            loadingAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    loadingIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // Hides the icon whenever the animation ends, including after
                    // cancelLoadingAnimation.
                    loadingIcon.setVisibility(View.GONE);
                }
            });
        }
        loadingIcon.startAnimation(loadingAnimation);
    }

    /**
     * Stops the rotation of the loading icon.
     */
    private void cancelLoadingAnimation() {
        if (loadingAnimation != null) {
            loadingAnimation.cancel();
        }
    }


    /**
     * Verifies the checksums of the bundled firmware files.
     */
    private boolean checkBinFiles() {
        // Each reader returns null when its asset cannot be read or parsed.
        String leftMD5 = readLeftBin();
        String rightMD5 = readRightBin();

        String boxMD5 = readBoxBin();


        // A blank checksum shows the damaged-file dialog and blocks the scan.
        if (ByteUtils.isBlank(leftMD5) || ByteUtils.isBlank(rightMD5) || ByteUtils.isBlank(boxMD5)) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setContent(getString(R.string.bin_file_damaged), getString(R.string.exit_upgrade), getString(R.string.re_upgrade));
            dialog.hideExtras();
            dialog.setListener(new ConfirmDialog.ConfirmListener() {

                @Override
                public void onConfirm() {
                    finish();
                }


                // Only the exit action closes the screen; the re-upgrade action has an empty body
                // here.
                @Override
                public void onCancel() {
                }
            });
            dialog.show();
            return false;
        }


        // Each checksum must equal its fixed expected string exactly; any mismatch shows the same
        // dialog and blocks the scan.
        if (!boxMD5.equals("5cf2aed442a9dfd03df63b05e1b9b2d514f28308ea4b90d5db5a9b48f765faac".toLowerCase()) || !leftMD5.equals("718cbf393b33d283a5651e503d173a7b2a848266b940dace88e5db1ff324efbf".toLowerCase()) || !rightMD5.equals("8cc2eec33c3164ad68d5971c5827403d37629a41c1fe5b4f21edfe8404699030".toLowerCase())) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setContent(getString(R.string.bin_file_damaged), getString(R.string.exit_upgrade), getString(R.string.re_upgrade));
            dialog.hideExtras();
            dialog.setListener(new ConfirmDialog.ConfirmListener() {

                @Override
                public void onConfirm() {
                    finish();
                }


                @Override
                public void onCancel() {
                }
            });
            dialog.show();
            return false;
        }


        return true;
    }

    /**
     * Reads the right earbud firmware and returns its checksum.
     */
    private String readRightBin() {

        // Stays null unless both the asset read and BinParser succeed.
        String md5 = null;

        InputStream openBinFileStream = null;
        byte[] dataBuffer = null;
        try {
            openBinFileStream = getAssets().open("bes/ew001_right.bin");
            // The buffer is sized from available() and filled by a single read call. Any exception
            // while opening or reading drops the buffer, so the method returns null.
            int size = openBinFileStream.available();
            dataBuffer = new byte[size];
            openBinFileStream.read(dataBuffer, 0, size);
        } catch (Exception e) {
            e.printStackTrace();
            dataBuffer = null;
        } finally {
            try {
                // The stream is closed in every case; a failing close is only logged.
                if (openBinFileStream != null) {
                    openBinFileStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (dataBuffer != null) {
                // BinParser.readBin turns the whole file contents into the checksum string that
                // checkBinFiles compares. Its exceptions are logged and leave the result null.
                md5 = BinParser.readBin(this, dataBuffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }


    /**
     * Reads the left earbud firmware and returns its checksum.
     */
    private String readLeftBin() {
        String md5 = null;
        InputStream openBinFileStream = null;
        byte[] dataBuffer = null;
        try {
            // Same steps as readRightBin, for the left earbud asset.
            openBinFileStream = getAssets().open("bes/ew001_left.bin");
            int size = openBinFileStream.available();
            dataBuffer = new byte[size];
            openBinFileStream.read(dataBuffer, 0, size);
        } catch (Exception e) {
            e.printStackTrace();
            dataBuffer = null;
        } finally {
            try {
                if (openBinFileStream != null) {
                    openBinFileStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (dataBuffer != null) {
                md5 = BinParser.readBin(this, dataBuffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Same steps as readRightBin, for the box asset.
     */
    private String readBoxBin() {
        String md5 = null;
        InputStream openBinFileStream = null;
        byte[] dataBuffer = null;
        try {
            openBinFileStream = getAssets().open("bes/ew001_box.bin");
            int size = openBinFileStream.available();
            dataBuffer = new byte[size];
            openBinFileStream.read(dataBuffer, 0, size);
        } catch (Exception e) {
            e.printStackTrace();
            dataBuffer = null;
        } finally {
            try {
                if (openBinFileStream != null) {
                    openBinFileStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (dataBuffer != null) {
                md5 = BinParser.readBin(this, dataBuffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Starts the GIF only if it loaded and is not already running.
     */
    public void startLightAnimation() {
        if (gifDrawable != null && !gifDrawable.isRunning()) {
            gifDrawable.start();
        }
    }

    @Override
    public void onSppDeviceFound(BluetoothDevice device, int rssi) {
        super.onSppDeviceFound(device, rssi);
        if (destroyed) {
            return;
        }
        // Only devices seen after a pair exists matter; discovery during the first scan is ignored
        // here.
        if (!isPaired) {
            return;
        }
        if (device == null) {
            return;
        }

        if (pairLeftDevice == null || pairRightDevice == null) {
            return;
        }

        // Addresses are compared without colons and in lowercase on both sides.
        String leftAddressFilter = pairLeftDevice.getClassicAddress().replace(":", "").toLowerCase();
        String rightAddressFilter = pairRightDevice.getClassicAddress().replace(":", "").toLowerCase();


        // RSSI is recorded for every device reported here, matching or not.
        rssiMap.put(device.getAddress().toLowerCase(), rssi);

        // Each side is taken only once: a later device cannot replace a leftDevice or rightDevice
        // that is already set.
        if (isOtaSppName(device.getName())) {
            String deviceAddress = device.getAddress().replace(":", "").toLowerCase();
            if (leftDevice == null && device.getName().contains("EWL") && deviceAddress.equals(leftAddressFilter)) {
                leftDevice = device;
                Logger.d("onSppOTADeviceFound EWL  name = " + device.getName() + " , Address = " + device.getAddress());
            }

            if (rightDevice == null && device.getName().contains("EWR") && deviceAddress.equals(rightAddressFilter)) {
                rightDevice = device;
                Logger.d("onSppOTADeviceFound EWR  name = " + device.getName() + " , Address = " + device.getAddress());
            }
        }

        // Readiness is checked on each discovery. Advertising and the classic scan stop once it
        // holds, but the launch still waits for message 4.
        if (isOtaDeviceReady()) {
            stopAdvertising();
            stopSppScanDelayed();
        }
        // Each found device pushes message 4 back to 1 s later. startOtaActivity therefore runs 1
        // s after the last discovery and only then checks readiness.
        scanHandler.removeMessages(4);
        scanHandler.sendEmptyMessageDelayed(4, 1000);
    }

    @Override
    public void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);
        // Message codes: 5 starts the second scan in the current mode, 34 a BLE scan for pairing,
        // 4 the OTA launch check, 15 a pairing poll, 33 the version check, and 22 stops
        // advertising.
        if (msg.what == 5) {
            rescanStarted = true;
            requestLocationAndScan(isBleOta);
        } else if (msg.what == 34) {
            requestLocationAndScan(true);
        } else if (msg.what == 4) {
            startOtaActivity();
        } else if (msg.what == 15) {
            // While the BLE scan runs, the poll repeats every 5 s until a pair appears. Once the
            // scan has stopped without a pair, the rescan layout is shown.
            selectPairedDevices();
            if (!isPaired && isBleScanning) {
                scanHandler.removeMessages(15);
                scanHandler.sendEmptyMessageDelayed(15, 5000);
            } else if (!isBleScanning && !isPaired) {
                showRescan();
            }
        } else if (msg.what == 33) {
            checkUpgradeVersion();
        } else if (msg.what == 22) {
            stopAdvertising();
        }
    }

    @Override
    public boolean matchesFilter(ScanResult device) {
        // The RSSI is filtered only when rssiThreshold is zero or negative. With -80, a
        // result of -85 is dropped and -75 kept; a positive threshold disables the check.
        if (rssiThreshold <= 0) {
            if (device.getRssi() < rssiThreshold) {
                return false;
            }
        }
        // With no filter set, every result that passed the RSSI test matches.
        if (ByteUtils.isBlank(nameFilter)) {
            return true;
        }

        // nameFilter is matched against the device address: first as given, then with both sides
        // stripped of colons and uppercased. So "aa:bb" fails the first test against an address
        // containing "AA:BB" but passes the second.
        if (device.getDevice().getAddress().contains(nameFilter)) {
            return true;
        }
        String address = device.getDevice().getAddress().replace(":", "").toUpperCase();
        if (address.contains(nameFilter.replace(":", "").toUpperCase())) {

            return true;
        }
        return false;
    }

    @Override
    public void onBleResultsFiltered(List<ScanResult> devices) {
        super.onBleResultsFiltered(devices);
        if (destroyed) {
            return;
        }
        if (!isPaired) {
            return;
        }
        // Only the BLE OTA phase uses this method; the classic phase works through
        // onSppDeviceFound.
        if (!isBleOta) {
            return;
        }
        if (devices == null || devices.size() <= 0) {
            return;
        }

        if (pairLeftDevice == null || pairRightDevice == null) {
            return;
        }

        // Picks restart for every batch, so a device must appear in this batch to be chosen.
        bleLeftDevice = null;
        bleRightDevice = null;

        String leftAddressFilter = pairLeftDevice.getClassicAddress().replace(":", "").toLowerCase();
        String rightAddressFilter = pairRightDevice.getClassicAddress().replace(":", "").toLowerCase();


        // A blank paired address would match every name below, so the batch is skipped instead.
        if (ByteUtils.isBlank(leftAddressFilter) || ByteUtils.isBlank(rightAddressFilter)) {
            return;
        }

        for (int i = 0; i < devices.size(); i++) {

            // Stored before the comparison below, so the new result's own entry is current when it
            // becomes the pick.
            rssiMap.put(devices.get(i).getDevice().getAddress().toLowerCase(), devices.get(i).getRssi());

            String deviceName = devices.get(i).getDevice().getName();


            // When isOtaName holds for the device name, the scan record's name replaces
            // it if that string passes isOtaSppName.
            if (isOtaName(deviceName) && devices.get(i).getScanRecord() != null && isOtaSppName(devices.get(i).getScanRecord().getDeviceName())) {
                deviceName = devices.get(i).getScanRecord().getDeviceName();
            }

            // A left pick needs three things: EWL in the name, a passing matchesFilter, and the
            // paired left classic address (without colons, lowercased) inside the lowercased name.
            // The advertised address itself is not compared.
            if (deviceName != null && deviceName.contains("EWL")) {


                // The current pick is replaced when there is none, when its rssiMap entry is 0, or
                // when the new result's RSSI is higher. rssiMap already holds this batch's
                // value for the new address, written at the top of the loop.
                if (bleLeftDevice == null || rssiMap.get(bleLeftDevice.getAddress().toLowerCase()) == 0 || rssiMap.get(bleLeftDevice.getAddress().toLowerCase()) < devices.get(i).getRssi()) {

                    if (matchesFilter(devices.get(i)) && deviceName.toLowerCase().contains(leftAddressFilter)) {
                        bleLeftDevice = devices.get(i).getDevice();
                        Logger.d("EWL Name = " + deviceName + "  Address = " + devices.get(i).getDevice().getAddress());
                    }

                }
            }

            // The right side mirrors the left, using EWR and the paired right classic address.
            if (deviceName != null && deviceName.contains("EWR")) {

                if (bleRightDevice == null || rssiMap.get(bleRightDevice.getAddress().toLowerCase()) == 0 || rssiMap.get(bleRightDevice.getAddress().toLowerCase()) < devices.get(i).getRssi()) {

                    if (matchesFilter(devices.get(i)) && deviceName.toLowerCase().contains(rightAddressFilter)) {
                        bleRightDevice = devices.get(i).getDevice();
                        Logger.d("EWR Name = " + deviceName + "  Address = " + devices.get(i).getDevice().getAddress());
                    }

                }

            }

        }


        // Advertising stops as soon as the BLE left device is found. Message 4 is still held until
        // 1 s after the latest batch.
        if (isOtaDeviceReady()) {
            stopAdvertising();
        }
        scanHandler.removeMessages(4);
        scanHandler.sendEmptyMessageDelayed(4, 1000);

    }

    @Override
    public void onScanResults(List<ScanResult> devices) {
        super.onScanResults(devices);
        if (destroyed) {
            return;
        }
        if (isLatestVersion) {
            return;
        }
        if (devices == null) {
            return;
        }
        // After the second scan starts, results no longer feed the pairing map.
        if (rescanStarted) {
            return;
        }
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getScanRecord() == null) {
                continue;
            }
            // The scan record is turned into hex text. A result is kept only when the marker sits
            // at hex characters 12 to 19, that is record bytes 6 to 9; appearing elsewhere in the
            // record is not enough.
            String recordHex = ByteUtils.toHex(devices.get(i).getScanRecord().getBytes());
            if (recordHex.contains("42455354")) {
                String flag = recordHex.substring(12, 20);
                if (flag.equals("42455354")) {
                    scanResultMap.put(devices.get(i).getDevice().getAddress().toLowerCase(), devices.get(i));
                }
            }
        }
    }

    @Override
    protected void initViews() {
        startUpgradeLayout = findViewById(R.id.start_upgrade_layout);
        scanLightLayout = findViewById(R.id.scan_light_layout);
        startHintLayout = findViewById(R.id.start_upgrade_hint);
        rescanHintLayout = findViewById(R.id.rescan_hint);
        GifImageView lightView = findViewById(R.id.light_image);
        startButton = findViewById(R.id.start_upgrade_btn);
        statusText = findViewById(R.id.start_upgrade_btn_text);
        loadingIcon = findViewById(R.id.start_upgrade_btn_loading);
        // showIdle runs before gifDrawable is created, and its stopLightAnimation call handles the
        // null.
        showIdle();
        try {
            // If loading fails, gifDrawable stays null and both light animation methods do
            // nothing.
            gifDrawable = new GifDrawable(getResources(), R.drawable.light);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (gifDrawable != null) {
            lightView.setImageDrawable(gifDrawable);
            gifDrawable.setLoopCount(1000);
        }
    }

    @Override
    protected void initData() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The firmware checksums are checked on every tap before any scan. A failure shows
                // the dialog and starts nothing.
                boolean isCheckBinFile = checkBinFiles();
                if (!isCheckBinFile) {
                    return;
                }
                // Clearing rescanStarted lets onScanResults collect again; message 34 then starts
                // the BLE pairing scan at once.
                rescanStarted = false;
                scanHandler.removeMessages(34);
                scanHandler.sendEmptyMessage(34);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restores the left classic address saved by startOtaActivity on an earlier upgrade.
        targetAddress = TargetStore.load();
        super.onCreate(savedInstanceState);
        // scanTimeout is a base-class field, set here to 30000 for scans started from this screen.
        scanTimeout = 30000;
        rssiComparator = new RssiComparator();
        advertiser = new AdvertiseHelper();
        setContentView(R.layout.activity_start_upgrade);
    }


    @Override
    protected void onDestroy() {
        // Advertising and the GIF are stopped before the base class tears down.
        stopAdvertising();
        stopLightAnimation();
        super.onDestroy();
    }

    @Override
    public void onBleScanStarted() {
        super.onBleScanStarted();
        // isBleScanning tracks whether a BLE scan is running. Message 15 first polls 5 s after
        // the scan starts.
        isBleScanning = true;
        // Results from earlier scans are dropped whenever a new BLE scan starts.
        scanResultMap.clear();
        scanHandler.removeMessages(15);
        scanHandler.sendEmptyMessageDelayed(15, 5000);
        // Also runs at the start of the BLE rescan, where the isAdvertising flag picks the
        // preparation label.
        showScanning();
    }

    @Override
    public void onBleScanStopped() {
        super.onBleScanStopped();
        isBleScanning = false;
        // Without a pair, message 15 runs at once. With isBleScanning now false, it shows the
        // rescan layout unless this last pass finds a pair.
        if (!isPaired) {
            scanHandler.removeMessages(15);
            scanHandler.sendEmptyMessage(15);
        } else if (isBleOta) {
            if (isAdvertising && rescanCount < 3) {
                rescanCount++;
                scanHandler.removeMessages(5);
                scanHandler.sendEmptyMessageDelayed(5, 1000);
            } else {
                // Giving up stops advertising, clears all pair and device state, and flips
                // isBleOta. The next accepted upgrade then advertises and scans in classic mode.
                if (bleLeftDevice == null&&isAdvertising) {
                    stopAdvertising();
                    pairLeftDevice = null;
                    pairRightDevice = null;
                    leftDevice = null;
                    rightDevice = null;
                    bleLeftDevice = null;
                    bleRightDevice = null;
                    leftCandidates.clear();
                    rightCandidates.clear();
                    rssiMap.clear();
                    isPaired = false;
                    isAdvertising = false;
                    isBleOta = !isBleOta;
                    showRescan();
                    return;
                }
                // Advertising already cleared, or no left device: nothing further happens.
                if(bleLeftDevice==null||!isAdvertising){
                    return;
                }
            }

            // With a left BLE device found and advertising still flagged, message 4 tries the OTA
            // launch at once.
            scanHandler.removeMessages(4);
            scanHandler.sendEmptyMessage(4);
        }
    }

    @Override
    public void onSppScanStart() {
        super.onSppScanStart();
        // The classic scan reuses the scanning view; with isAdvertising set, the label shows the
        // preparation text.
        showScanning();
    }

    @Override
    public void onSppScanStop() {
        super.onSppScanStop();
        if (destroyed) {
            return;
        }
        Logger.d("onSppScanStop isAdvertising = " + isAdvertising);
        Logger.d("onSppScanStop rescanOTA = " + rescanCount);
        Logger.d("onSppScanStop isBleOTA = " + isBleOta);
        Logger.d("onSppScanStop leftSppDevice = " + leftDevice);
        Logger.d("onSppScanStop rightSppDevice = " + rightDevice);
        // Same three-rescan limit as the BLE path, but this branch does not check isPaired.
        if (isAdvertising && rescanCount < 3) {
            rescanCount++;
            scanHandler.removeMessages(5);
            scanHandler.sendEmptyMessageDelayed(5, 1000);
        } else {

            // In BLE OTA mode, a stopped classic scan does nothing once the retries are used up.
            if (isBleOta) {
                return;
            }

            if (!isAdvertising) {
                return;
            }

            // If either SPP device is missing, the round gives up, clears state and flips
            // isBleOta. The next try then uses BLE mode.
            if (leftDevice == null || rightDevice == null) {

                stopAdvertising();

                pairLeftDevice = null;
                pairRightDevice = null;
                leftDevice = null;
                rightDevice = null;
                bleLeftDevice = null;
                bleRightDevice = null;
                leftCandidates.clear();
                rightCandidates.clear();
                rssiMap.clear();

                isPaired = false;
                isAdvertising = false;
                isBleOta = !isBleOta;
                showRescan();
                return;
            }
        }


        // Both SPP devices were found, so message 4 runs the launch check at once.
        scanHandler.removeMessages(4);
        scanHandler.sendEmptyMessage(4);
    }


    /**
     * Stops the scan light animation.
     */
    public void stopLightAnimation() {
        if (gifDrawable != null && gifDrawable.isRunning()) {
            gifDrawable.stop();
        }
    }


}
