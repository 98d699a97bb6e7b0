package com.app.ew001.utils;

import android.content.Context;

import com.app.ew001.application.Ew001Application;

/**
 * Keeps the classic address of the last upgraded left earbud across starts.
 */
public class TargetStore {
    private static final String PREFS = "target_store";
    private static final String KEY = "target_address";

    public static void save(String address) {
        Ew001Application.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, address).apply();
    }

    /**
     * "" when nothing was saved.
     */
    public static String load() {
        return Ew001Application.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }
}
