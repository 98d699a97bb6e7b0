package com.app.ew001.application;

import android.app.Application;

import com.bitaxon.app.ew001.wizard.freebuds.R;

/**
 * The app's Application: reachable from anywhere, and the holder of two settings.
 */
public class Ew001Application extends Application {
    private static Ew001Application instance;

    public static Ew001Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Upload the right earbud only after the left one has finished.
     */
    public boolean isSequentialOta() {
        return getResources().getBoolean(R.bool.sequential_ota);
    }

    /**
     * For the SPP upgrade, only the left earbud has to show up in upgrade mode.
     */
    public boolean isBleEnabled() {
        return getResources().getBoolean(R.bool.ble_enabled);
    }
}
