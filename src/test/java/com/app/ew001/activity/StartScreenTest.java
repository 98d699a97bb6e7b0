/*
 * Checks the start-upgrade screen as it opens with no devices on the air. It checks the idle
 * label, button and hints, and that back finishes the screen. It also checks that pressing Start
 * fails the firmware check, shows the damaged-file dialog and queues nothing on the scan handler.
 * Finally it checks that the window's status bar takes the screen's colour with dark icons. Each
 * test builds a fresh activity.
 */
package com.app.ew001.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import com.bitaxon.app.ew001.wizard.freebuds.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    private StartUpgradeActivity open() {
        // setup() runs the activity through create, start, post-create, resume and visible, so
        // views, dialogs and the status bar are in place when a test reads them.
        return Robolectric.buildActivity(StartUpgradeActivity.class).setup().get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void opensIdleAndBackFinishes() {
        StartUpgradeActivity activity = open();
        assertEquals(activity.getString(R.string.start_upgrade), text(activity.findViewById(R.id.start_upgrade_btn_text)));
        assertTrue(activity.findViewById(R.id.start_upgrade_btn).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_upgrade_hint).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rescan_hint).getVisibility());

        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void placeholderFirmwareFailsTheCheckAndStartsNoScan() {
        StartUpgradeActivity activity = open();
        activity.findViewById(R.id.start_upgrade_btn).performClick();
        // The click may post work to the main looper; idling runs it so the dialog exists before
        // it is looked up.
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.bin_file_damaged), text(dialog.findViewById(R.id.text)));
        // Start stays enabled after the failed check, and the handler holds no message 34, so no
        // scan was started.
        assertTrue(activity.findViewById(R.id.start_upgrade_btn).isEnabled());
        assertFalse(activity.scanHandler.hasMessages(34));

        // confirm is labelled "exit" and leaves the screen
        dialog.findViewById(R.id.confirm_btn).performClick();
        // The dialog's confirm button leaves the screen here rather than retrying the check.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusBarTakesTheScreensColourWithDarkIcons() {
        StartUpgradeActivity activity = open();
        assertEquals(ContextCompat.getColor(activity, R.color.tranparent_white), activity.getWindow().getStatusBarColor());
        // Tests only the light-status-bar bit, which LightStatusBarCompat sets from API 23 on;
        // other visibility flags do not affect the check.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }
}
