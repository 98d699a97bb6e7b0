/*
 * Runs a firmware update for the "L" side as a started Android service, over BLE or classic SPP
 * according to the is_ble_ota extra. Each start command sets the device, firmware path and
 * transport, builds one connector, and on Android O and later keeps the service in the foreground
 * with a notification. The BLE path is a callback chain of discovery, MTU and notification enable
 * that ends by reporting the link up, while SPP reports link changes directly. Packets leave
 * through sendData, replies from either transport are passed to the inherited onDataReceived, and
 * progress, failure and completion go out as left-specific broadcasts. The inherited stopped flag
 * makes most callbacks do nothing after the transfer ends.
 */
package com.app.ew001.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import bluetooth.BluetoothService;
import bluetooth.LeConnector;
import bt.callback.BtDataListener;
import bt.callback.BtStatusListener;

import com.app.ew001.utils.BleUuids;
import com.app.ew001.utils.ByteUtils;
import com.app.ew001.utils.Logger;
import com.bitaxon.app.ew001.wizard.freebuds.R;

public class LOtaService extends OtaService {

    /**
     * Last progress value sent. The -1 start makes sure the first report, 0 included, gets
     * broadcast.
     */
    private int lastProgress = -1;
    /**
     * SPP connector, present only when bleOta was false at initConnector. disconnect tolerates it
     * being null.
     */
    protected BluetoothService sppConnector;
    /**
     * BLE connector, present only when bleOta was true. Its events arrive in gattCallback.
     */
    private LeConnector bleConnector;

    /**
     * With SPP the connection state is passed on as is, with no setup steps in between, and only
     * while not stopped.
     */
    private BtDataListener sppListener = new BtDataListener() {
        @Override
        public void onConnectionStateChanged(boolean connected) {
            if (!stopped) {
                log("xjp", "LOtaService onConnectionStateChanged connected = " + connected);
                notifyConnectionState(connected);
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            LOtaService.this.onDataReceived(data);
        }
    };

    /**
     * BLE setup is a chain of callbacks: connected, then discoverServices, then
     * onServicesDiscovered checks the service and requests MTU 260, then onMtuChanged enables
     * notifications, then onCharacteristicNotifyEnabled reports the link as up.
     */
    private BtStatusListener gattCallback = new BtStatusListener() {

        // The outcome of discovery is judged by checkService, not by this status, which is only
        // logged.
        @Override
        public void onServicesDiscovered(int status) {
            log("xjp", "LOtaService onServicesDiscovered status = " + status);
            if (!stopped) {
                // A missing service or write characteristic stops the chain: neither the MTU
                // request nor notification setup happens, and scheduleRetry takes over.
                if (!bleConnector.checkService(BleUuids.SERVICE_UUID, BleUuids.WRITE_UUID)) {
                    //Service UUID is error
                    log("xjp", "onServicesDiscovered error service");
                    showMessage(R.string.ota_error_service_uuid);
                    scheduleRetry(129, 1000L);
                    return;
                }

                // A false return means no MTU callback will follow, so notifications are enabled
                // directly and mtu keeps its current value. On true, setup continues in
                // onMtuChanged.
                if (!bleConnector.requestMtu(260)) {
                    log("xjp", "requestMtu result false");
                    enableNotification();
                } else {
                    log("xjp", "requestMtu DEFAULT_MTU = 260");
                    showMessage(R.string.configing_mtu);
                }
            }
        }

        @Override
        public void onMtuChanged(int status, int newMtu) {
            if (!stopped) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    log("xjp", "onMtuChanged mtu = " + newMtu);
                    // getMtu returns this value directly in BLE mode.
                    mtu = newMtu;
                    showMessage(R.string.config_mtu_successfully);
                } else {
                    log("xjp", "onMtuChanged false status = " + status);
                    showMessage(R.string.config_mtu_failed);

                }
                // Called whether or not the MTU change succeeded, so a failed request keeps the
                // earlier mtu and setup still continues.
                enableNotification();
            }


        }

        @Override
        public void onConnectionStateChanged(boolean connected) {
            // This handler logs nothing once stopped. A new connection starts discovery instead of
            // being reported, and only a disconnect reaches notifyConnectionState here.
            if (!stopped) {
                if (connected) {
                    log("xjp", "onConnectionStateChanged connected ready to discoverServices");
                    discoverServices();
                } else {
                    log("xjp", "Left onConnectionStateChanged connected = " + connected);
                    notifyConnectionState(connected);
                }
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            LOtaService.this.onDataReceived(data);
        }

        @Override
        public void onCharacteristicNotifyEnabled(int status) {
            if (!stopped) {
                // Only this success reports the BLE link as up. On failure a log line is all that
                // happens.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    log("xjp", "Left onConnectionStateChanged connected = true");
                    notifyConnectionState(true);
                } else {
                    log("xjp", "Left onCharacteristicNotifyEnabled false status is " + status);
                }
            }
        }

        @Override
        public void onWritten(int status) {
            // This runs even after stop. Each confirmed write counts as sent and schedules the
            // next packet after retryDelay. A failed status is logged, and no further send is
            // scheduled from here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onDataSent();
                scheduleSend(retryDelay);
            } else {
                log("xjp", "onWritten return false status is " + status);
            }
        }
    };

    private void tryConnect() {
        // If the SPP connect call returns false, nothing changes, and onConnecting is not called.
        if (!stopped && sppConnector.connect(device)) {
            onConnecting();
        }
    }

    private void enableNotification() {
        if (!stopped) {
            // Notifications carry the device's replies. If enabling fails, the connector is
            // refreshed and then disconnected, so the link is not reported up.
            if (!bleConnector.enableCharacteristicNotification(BleUuids.SERVICE_UUID, BleUuids.WRITE_UUID, BleUuids.NOTIFY_UUID)) {
                log("xjp", "enableCharacteristicNotification false ");
                bleConnector.refresh();
                bleConnector.disconnect();
                return;
            }
            log("xjp", "enableCharacteristicNotification return true");
        }
    }

    private void discoverServices() {
        if (!stopped) {
            // True only means the request started; the result arrives in onServicesDiscovered.
            if (!bleConnector.discoverServices()) {
                log("xjp", "discoverServices reture false so bad");
                // A discovery request that fails to start ends the connection and shows the
                // discovery error.
                bleConnector.disconnect();
                showMessage(R.string.discover_services_error);
                return;
            }
            log("xjp", "discoverServices reture true but we need to wait the callback");
        }
    }


    @Override
    protected void initConnector() {
        // Exactly one connector is built, chosen by bleOta. The side "L" set in onCreate is passed
        // to the BLE connector, and super.initConnector runs after the connector exists.
        if (bleOta) {
            bleConnector = new LeConnector();
            bleConnector.setSide(side);
            bleConnector.setCallback(gattCallback);
        } else {
            sppConnector = new BluetoothService();
            sppConnector.addListener(sppListener);
        }
        super.initConnector();
    }

    @Override
    protected void broadcastProgress(int progress) {
        // Only changes are broadcast: 10, 10, 11 yields broadcasts for 10 and 11, with the value
        // in the progress extra.
        if (lastProgress != progress) {
            lastProgress = progress;
            Intent intent = new Intent("com.onemore.app.smartheadset.android.ota.left.pro");
            intent.putExtra("progress", progress);
            broadcastManager.sendBroadcast(intent);
        }
    }


    @Override
    protected void onResend(int packetCount, int itemCount) {
        super.onResend(packetCount, itemCount);
        log("xjp", "LOtaService try to resend packetCount = " + packetCount + "  ItemCount = " + itemCount);
    }


    @Override
    protected void broadcastFailed() {
        // The base failure step runs before the left-specific failure broadcast.
        super.broadcastFailed();
        log("xjp", "LOtaService ------------- onOtaFailed ");
        Intent intent = new Intent("com.onemore.app.smartheadset.android.ota.left.failed");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected boolean sendData(byte[] buffer) {
        // Each buffer is logged in hex, then sent over whichever transport bleOta selects.
        Logger.debug("xjp", "L sendData data = " + ByteUtils.toHex(buffer));
        if (bleOta) {
            return sendBleData(buffer);
        } else {
            return sendSppData(buffer);
        }
    }


    @Override
    protected void broadcastOver() {
        // The base completion step runs before the left-specific completion broadcast.
        super.broadcastOver();
        log("xjp", "LOtaService ------------- onOtaOver ");
        Intent intent = new Intent("com.onemore.app.smartheadset.android.ota.left.over");
        broadcastManager.sendBroadcast(intent);

    }

    @Override
    protected void onDataSent() {
        super.onDataSent();
    }

    protected boolean sendSppData(byte[] buffer) {
        if (!stopped) {
            // A successful SPP write is treated as sent right away, since no write callback
            // follows on this path. Once stopped, false is returned without writing.
            if (sppConnector.write(buffer)) {
                onDataSent();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void connect() {
        if (!stopped) {
            if (bleOta) {
                // A failed BLE connect is followed by disconnect. On success failCount is cleared,
                // connecting is reported, and gattCallback drives the rest.
                if (!bleConnector.connect(this, device)) {
                    bleConnector.disconnect();
                } else {
                    failCount = 0;
                    log("xjp", "LOtaService ------------- onConnecting ");
                    onConnecting();
                }
            } else {
                tryConnect();
            }
        }
    }


    /**
     * Unlike SPP, this does not call onDataSent; that waits for onWritten. Each failed write
     * raises failCount, and a successful one resets it and clears waitingAck.
     */
    protected boolean sendBleData(byte[] buffer) {
        if (!stopped) {
            if (bleConnector.write(buffer)) {
                failCount = 0;
                waitingAck = false;
                return true;
            } else {
                failCount++;
                return false;
            }
        }
        // Once stopped, the write is skipped and true is returned.
        return true;
    }


    @Override
    protected void onTransferStopped() {
        super.onTransferStopped();
    }

    @Override
    protected void disconnect() {
        log("xjp", "LOtaService ------------- disconnect ");
        // Disconnects only the connector for the current transport, and skips it if initConnector
        // has not built it yet.
        if (bleOta) {
            if (bleConnector != null) {
                bleConnector.disconnect();
            }
        } else {
            if (sppConnector != null) {
                sppConnector.disconnect();
            }
        }
    }

    @Override
    protected int getMtu() {
        // Both branches log mtu. BLE returns it unchanged, while SPP uses 260 whenever mtu is zero
        // or negative: -1 gives 260, and 300 gives 300.
        if (bleOta) {
            Logger.log("getMtu " + mtu);
            return mtu;
        } else {
            Logger.log("getMtu " + mtu);
            return mtu > 0 ? mtu : 260;
        }
    }

    @Override
    protected boolean isBleOta() {
        return bleOta;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding: callers start the service and pass everything through the intent.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super.onCreate, before any start command, so initConnector hands "L" to
        // the BLE connector.
        side = "L";
        log("xjp", "LOtaService ------------- onCreate ");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("xjp", "LOtaService ------------- onDestroy ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("xjp", "LOtaService ------------- onStartCommand ");
        // A sticky restart after the process was killed brings no intent and so nothing to send.
        if (intent == null) {
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }
        // Every start replaces the device, the firmware path and the transport, then calls
        // initConnector to build a fresh connector.
        device = intent.getParcelableExtra("ota_device_name");
        String path = intent.getStringExtra("bin_path");
        // No usable bin_path means the default left image is used and defaultBin is true. A
        // supplied path clears defaultBin.
        if (ByteUtils.isEmpty(path)) {
            binPath = "bes/ew001_left.bin";
            defaultBin = true;
        } else {
            binPath = path;
            defaultBin = false;
        }
        log("xjp", "LOtaService path = " + binPath);
        // The extra falls back to the current bleOta value. Unlike the box service, this value is
        // not logged.
        bleOta = intent.getBooleanExtra("is_ble_ota", bleOta);
        initConnector();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android O  之后需要处理
            //创建 NotificationChannle
            // 通知渠道的id
            String id = "FreeBuds Assistant";
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is registered once, and later starts find it and reuse it.
            if (notificationManager.getNotificationChannel(id) == null) {
                // 用户可以看到的通知渠道的名字.
                CharSequence name = getString(R.string.headset_upgrade);
                // 用户可以看到的通知渠道的描述
                String description = getString(R.string.headset_upgrade);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mChannel.setDescription(description);
                notificationManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,id);
            notificationBuilder.setContentTitle(getString(R.string.headset_upgrade)).setContentText("").setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_MIN).setSmallIcon(R.mipmap.ic_launcher).setOngoing(true);
            // On Android O and later the service runs in the foreground with an ongoing
            // notification under id 257.
            startForeground(257, notificationBuilder.build());
        }
        // Sticky restarts arrive with a null intent, which the early check at the top stops.
        return Service.START_STICKY;
    }
}
