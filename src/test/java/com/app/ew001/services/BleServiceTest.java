/*
 * Starts BleService under Robolectric and checks its foreground notification: the title string, a
 * channel registered with the NotificationManager, and the same notification posted through that
 * manager.
 */
package com.app.ew001.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.bitaxon.app.ew001.wizard.freebuds.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

    @Test
    public void postsItsForegroundNotification() {
        BleService service = Robolectric.buildService(BleService.class).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.headset_upgrade), notification.extras.getString(Notification.EXTRA_TITLE));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel that the notification names must exist in the manager, not only be set on
        // the notification.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // The notification posted under id 257 must be the very one the service went to the
        // foreground with.
        assertEquals(notification, shadowOf(manager).getNotification(257));
    }
}
