package com.app.statusbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Universal utilities for setting status bar color on API level 19 and onwards devices.
 */
public class StatusBarUtils {

    static final StatusBarImpl sImpl;

    static {
        // Chosen once at class load, newest API first, so build.prop is read at most once per
        // process. Below API 19 the implementation does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            sImpl = new StatusBarImplApi23();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isEmuiDevice())
            sImpl = new StatusBarImplEmui();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            sImpl = new StatusBarImplApi19();
        else // don't have that much hack for lower API level devices.
            sImpl = new StatusBarImpl() {
                @Override
                public void setStatusBarColor(Window window, int color) {

                }
            };
    }

    /**
     * Get the brightness value from 0 to 255.
     *
     * @param color primary color
     * @return integer value presenting brightness value (0-255)
     */
    public static int brightnessOf(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // The weights add up to 128, so the shift divides by 128 and keeps the result in 0-255.
        // White gives 255; pure red gives 255*38>>7 = 75.
        return (r * 38 + g * 75 + b * 15) >> 7;
    }

    /**
     * Apply color to the status bar of the activity, and adjusting component color depend on the brightness.
     *
     * @param activity activity
     *                 activity having status bar, no matter it's initially translucent or not.
     * @param color    Primary color for calculating.
     *                 Result value of this function is determined by the brightness of this color.
     */
    public static void applyStatusBarColor(Activity activity, int color) {
        int brightness = brightnessOf(color);
        // 0xE1 is 225, so only very bright colors get dark icons. Pure green gives 255*75>>7 = 149
        // and keeps light icons.
        applyStatusBarColorWithIcons(activity, color, brightness > 0xE1); // this value represent within 0-255
    }

    /**
     * Apply color to activity status bar, this function must capable adjusting icon color depend on the background.
     *
     * @param activity      activity having status bar, no matter it initially translucent or not.
     * @param color         background color of status bar.
     * @param iconsDarkMode true if using light status, otherwise will be set to false
     */
    public static void applyStatusBarColorWithIcons(Activity activity, int color, boolean iconsDarkMode) {
        applyWindowStatusBar(activity.getWindow(), color, iconsDarkMode);
    }

    /**
     * Apply a color to status bar of a window and icons color adjusting
     * if window does not request fullscreen and the override flag is not set.
     * <p/>
     * This function also don't do anything to fitsSystemWindows/clipToPadding properties.
     *
     * @param window        window to be applied
     * @param color         color to be set to window status bar
     * @param iconsDarkMode true if using light status
     */
    public static void applyWindowStatusBar(Window window, int color, boolean iconsDarkMode) {
        WindowManager.LayoutParams attrs = window.getAttributes();
        // Fullscreen windows and the global override are left completely untouched: neither the
        // color nor the icon mode is applied.
        if ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0 || Overrides.ignoreFlag)
            return;
        // The background color is set before the icon mode.
        sImpl.setStatusBarColor(window, color);
        LightStatusBarCompat.setLightStatusBar(window, iconsDarkMode);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void setLightStatusIcons(Window window, boolean lightBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The first child of the content frame is the activity's root layout. It is null
            // before any content view is set, and then nothing changes.
            ViewGroup decorView = window.findViewById(android.R.id.content);
            View child = decorView.getChildAt(0);
            if (child != null) {
                child.setFitsSystemWindows(lightBar);
            }
        }
    }

    // Reads build.prop and checks for the EMUI API level key.
    private static boolean isEmuiDevice() {
        // A missing file reports false. A read failure is only printed, and whatever was loaded
        // before it is still checked.
        File file = new File(Environment.getRootDirectory(), "build.prop");
        if (file.exists()) {
            Properties properties = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                properties.load(fis);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only the presence of the key matters; its value is not read.
            return properties.containsKey("ro.build.hw_emui_api_level");
        } else {
            return false;
        }
    }
}
