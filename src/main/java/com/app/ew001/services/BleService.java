package com.app.ew001.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.bitaxon.app.ew001.wizard.freebuds.R;

public class BleService extends Service {
    private final IBinder binder = new BleBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * On Android O and later, runs the service in the foreground with a notification
     * on the "FreeBuds Assistant" channel, creating the channel if needed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // NotificationChannel exists only from API 26, so older versions skip foreground promotion
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.getNotificationChannel("FreeBuds Assistant") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("FreeBuds Assistant",
                        getString(R.string.headset_upgrade), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(getString(R.string.headset_upgrade));
                notificationManager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "FreeBuds Assistant");
            builder.setContentTitle(getString(R.string.headset_upgrade)).setContentText("").setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_MIN).setSmallIcon(R.mipmap.ic_launcher).setOngoing(true);
            // startForeground needs a non-zero id, and reusing 257 on every start command replaces
            // the notification instead of stacking new ones.
            startForeground(257, builder.build());
        }
        // The system recreates the service after killing it and may call this with a null intent;
        // the intent is never read, so that is harmless.
        return START_STICKY;
    }

    public class BleBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }
}
