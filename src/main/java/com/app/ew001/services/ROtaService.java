/*
 * Runs a firmware transfer to the right-side device over either LE GATT or classic SPP, chosen by
 * the bleOta flag read from the start intent. onStartCommand reads the device, image path and
 * flag, builds the matching connector and, on Android O and later, goes to the foreground with a
 * notification. For LE, readiness is a chain of callbacks: link connect, discoverServices, a
 * service check, an MTU request, enabling notifications, and only then
 * notifyConnectionState(true). Each setup step is skipped once the inherited stopped flag is set.
 * Packets leave through sendData, and progress, failure and completion are broadcast with
 * right-side actions.
 */
package com.app.ew001.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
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

/**
 * OTA service for the right-side device: its side is "R", its broadcasts use "right" actions, and
 * its default image is the right bin. One connector is built, chosen by bleOta: LE or classic SPP.
 */
public class ROtaService extends OtaService {
    /**
     * Built only when bleOta is true, so it is null in SPP mode and the LE-only helpers must not
     * run then.
     */
    private LeConnector leConnector;
    protected BluetoothService sppConnector;
    /**
     * Starts at -1 so the first progress value, even 0, is always broadcast.
     */
    private int lastProgress = -1;
    /**
     * Classic SPP has no setup chain, so a connection change is reported straight away unless the
     * transfer has stopped.
     */
    private BtDataListener sppListener = new BtDataListener() {
        @Override
        public void onConnectionStateChanged(boolean isConnected) {
            if (!stopped) {
                log("xjp", "ROtaService onConnectionStateChanged connected = " + isConnected);
                notifyConnectionState(isConnected);
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            ROtaService.this.onDataReceived(data);
        }
    };
    private BtStatusListener leListener = new BtStatusListener() {
        @Override
        public void onConnectionStateChanged(boolean isConnected) {
            log("xjp", "ROtaService onConnectionStateChanged connected = " + isConnected);
            if (!stopped) {
                // A link-level connect is not yet "connected" for the transfer. That is reported
                // only after notifications are enabled in onCharacteristicNotifyEnabled. A
                // disconnect is reported at once.
                if (isConnected) {
                    log("xjp", "onConnectionStateChanged connected ready to discoverServices");
                    discoverServices();
                } else {
                    log("xjp", "Right onConnectionStateChanged connected = " + isConnected);
                    notifyConnectionState(isConnected);
                }
            }
        }

        @Override
        public void onDataReceived(byte[] value) {
            ROtaService.this.onDataReceived(value);
        }

        @Override
        public void onServicesDiscovered(int status) {
            log("xjp", "ROtaService onServicesDiscovered status = " + status);
            if (!stopped) {
                // The device must expose the expected service with its write characteristic before
                // the transfer setup goes on.
                if (leConnector.checkService(BleUuids.SERVICE_UUID, BleUuids.WRITE_UUID)) {
                    // If the MTU request is not issued, notifications are enabled now with the
                    // current mtu. Otherwise the chain waits for onMtuChanged.
                    if (!leConnector.requestMtu(260)) {
                        log("xjp", "requestMtu result false");
                        enableNotifications();
                    } else {
                        log("xjp", "requestMtu DEFAULT_MTU = 260");
                        showMessage(R.string.configing_mtu);
                    }
                } else {
                    log("xjp", "onServicesDiscovered error service");
                    showMessage(R.string.ota_error_service_uuid);
                    // Instead of failing outright, it asks for a retry after 1000 ms.
                    scheduleRetry(129, 1000L);
                }
            }
        }

        @Override
        public void onMtuChanged(int status, int mtu) {
            if (!stopped) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    log("xjp", "onMtuChanged mtu = " + mtu);
                    // The negotiated size is kept. On a failed status the previous mtu stays, and
                    // getMtu returns it unchanged in LE mode.
                    ROtaService.this.mtu = mtu;
                    showMessage(R.string.config_mtu_successfully);
                } else {
                    log("xjp","onMtuChanged false status = " + status);
                    showMessage(R.string.config_mtu_failed);
                }
                // Notifications are enabled in both branches, so a failed MTU negotiation does not
                // stall the setup chain.
                enableNotifications();
            }
        }

        @Override
        public void onCharacteristicNotifyEnabled(int status) {
            if (!stopped) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    log("xjp", "Right onConnectionStateChanged connected = true");
                    notifyConnectionState(true);
                } else {
                    // On failure the state is only logged, and this path does not report a
                    // connection.
                    log("xjp", "Right onCharacteristicNotifyEnabled false status is " + status);
                }
            }
        }

        @Override
        public void onWritten(int status) {
            // An LE packet counts as sent only when the write callback arrives; then the next send
            // is scheduled after retryDelay. A failed status only logs, so no next send is
            // scheduled from here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onDataSent();
                scheduleSend(retryDelay);
            } else {
                log("xjp", "onWritten return false status is " + status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate and before any start command, so initConnector can hand the
        // side to the LE connector.
        side = "R";
        log("xjp", "ROtaService ------------- onCreate ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("xjp", "ROtaService ------------- onDestroy ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("xjp", "ROtaService ------------- onStartCommand ");
        // A sticky restart after the process was killed brings no intent and so nothing to send.
        if (intent == null) {
            // A null intent stops this start and returns not-sticky, so the system does not
            // restart the service again for it.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The target device is carried as a parcelable extra under "ota_device_name".
        device = intent.getParcelableExtra("ota_device_name");
        String path = intent.getStringExtra("bin_path");
        // A missing or empty path falls back to the bundled default image. defaultBin records
        // which source was used.
        if (ByteUtils.isEmpty(path)) {
            binPath = "bes/ew001_right.bin";
            defaultBin = true;
        } else {
            binPath = path;
            defaultBin = false;
        }
        log("xjp", "ROtaService path = " + binPath);
        // When the extra is absent, the current bleOta value is kept.
        bleOta = intent.getBooleanExtra("is_ble_ota", bleOta);
        // This must follow the read of bleOta, because initConnector picks the connector type from
        // it. Each start command builds a fresh connector.
        initConnector();
        // On O and later a foreground service needs a notification channel. The channel is looked
        // up by id and created only the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
            String channelName = "FreeBuds Assistant";
            NotificationChannel chan = notificationManager.getNotificationChannel(channelName);
            if (chan == null) {
                chan = new NotificationChannel(channelName, getString(R.string.headset_upgrade), NotificationManager.IMPORTANCE_HIGH);
                chan.setDescription(getString(R.string.headset_upgrade));
                notificationManager.createNotificationChannel(chan);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelName);
            builder.setContentTitle(getString(R.string.headset_upgrade))
                    .setContentText("")
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true);
            // Running in the foreground with an ongoing notification keeps the service alive while
            // the transfer runs.
            startForeground(257, builder.build());
        }
        // Sticky restarts can bring a null intent, which the check at the top handles.
        return START_STICKY;
    }

    private void connectClassic() {
        // onConnecting runs only when the classic connect reports success. A failed connect is not
        // reported from here.
        if (!stopped && sppConnector.connect(device)) {
            onConnecting();
        }
    }

    /**
     * If enabling notifications cannot be issued, the GATT cache is refreshed and the link
     * dropped. The listener's disconnect branch then reports not connected.
     */
    private void enableNotifications() {
        if (!stopped) {
            if (!leConnector.enableCharacteristicNotification(BleUuids.SERVICE_UUID, BleUuids.WRITE_UUID, BleUuids.NOTIFY_UUID)) {
                log("xjp", "enableCharacteristicNotification false ");
                leConnector.refresh();
                leConnector.disconnect();
            } else {
                log("xjp", "enableCharacteristicNotification return true");
            }
        }
    }

    private void discoverServices() {
        if (!stopped) {
            // True only means the request was issued. The result arrives in onServicesDiscovered.
            if (!leConnector.discoverServices()) {
                log("xjp", "discoverServices reture false so bad");
                // The link is dropped when discovery cannot even be issued, so the disconnect
                // callback reports the state.
                leConnector.disconnect();
                showMessage(R.string.discover_services_error);
            } else {
                log("xjp", "discoverServices reture true but we need to wait the callback");
            }
        }
    }

    @Override
    protected void initConnector() {
        // Only one connector is created. Its listener is attached before super.initConnector runs.
        if (bleOta) {
            leConnector = new LeConnector();
            leConnector.setSide(side);
            leConnector.setCallback(leListener);
        } else {
            sppConnector = new BluetoothService();
            sppConnector.addListener(sppListener);
        }
        super.initConnector();
    }

    @Override
    protected void broadcastProgress(int progress) {
        // Repeated values are skipped. For example, the inputs 5, 5, 6 give broadcasts for 5 and 6
        // only.
        if (lastProgress != progress) {
            lastProgress = progress;
            Intent intent = new Intent("com.onemore.app.smartheadset.android.ota.right.pro");
            intent.putExtra("progress", progress);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    protected void onResend(int packetCount, int itemCount) {
        super.onResend(packetCount, itemCount);
        log("xjp", "ROtaService try to resend packetCount = " + packetCount + "  ItemCount = " + itemCount);
    }

    @Override
    protected void broadcastFailed() {
        super.broadcastFailed();
        log("xjp", "ROtaService ------------- onOtaFailed ");
        Intent intent = new Intent("com.onemore.app.smartheadset.android.ota.right.failed");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected boolean sendData(byte[] packet) {
        // Every outgoing packet is logged in hex.
        Logger.debug("xjp", "R sendData data = " + ByteUtils.toHex(packet));
        if (bleOta) {
            return sendViaLe(packet);
        } else {
            return sendViaSpp(packet);
        }
    }

    @Override
    protected void broadcastOver() {
        super.broadcastOver();
        log("xjp", "ROtaService ------------- onOtaOver ");
        Intent intent = new Intent("com.onemore.app.smartheadset.android.ota.right.over");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An SPP write counts as a finished step as soon as write() succeeds. LE instead waits for the
     * write callback in onWritten.
     */
    protected boolean sendViaSpp(byte[] packet) {
        // A stopped transfer or a failed write returns false without calling onDataSent.
        if (!stopped && sppConnector.write(packet)) {
            onDataSent();
            return true;
        }
        return false;
    }

    @Override
    protected void connect() {
        if (!stopped) {
            // In LE mode failCount is reset when the connect request is accepted. A refused
            // request drops the link instead.
            if (bleOta) {
                // onConnecting runs once the connect request is accepted, before the LE setup chain
                // has finished.
                if (!leConnector.connect(this, device)) {
                    leConnector.disconnect();
                } else {
                    failCount = 0;
                    log("xjp", "ROtaService ------------- onConnecting ");
                    onConnecting();
                }
            } else {
                connectClassic();
            }
        }
    }

    /**
     * True from leConnector.write only means the write was queued: failCount resets and waitingAck
     * clears, and onWritten later counts the packet. A failed write increments failCount. When
     * stopped, it returns true without writing.
     */
    protected boolean sendViaLe(byte[] packet) {
        if (!stopped) {
            if (leConnector.write(packet)) {
                failCount = 0;
                waitingAck = false;
                return true;
            }
            failCount++;
            return false;
        }
        return true;
    }

    @Override
    protected void disconnect() {
        log("xjp", "ROtaService ------------- disconnect ");
        // The null checks cover calls made before onStartCommand has built a connector.
        if (bleOta) {
            if (leConnector != null) {
                leConnector.disconnect();
            }
        } else {
            if (sppConnector != null) {
                sppConnector.disconnect();
            }
        }
    }

    @Override
    protected int getMtu() {
        // LE mode returns mtu as stored. SPP falls back to 260 when mtu is zero or negative; for
        // example, mtu 0 gives 260.
        if (bleOta) {
            return mtu;
        } else {
            return mtu > 0 ? mtu : 260;
        }
    }

    @Override
    protected boolean isBleOta() {
        return bleOta;
    }

    @Override
    protected void onDataSent() {
        super.onDataSent();
    }

    @Override
    protected void onTransferStopped() {
        super.onTransferStopped();
    }
}
