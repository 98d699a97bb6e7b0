package com.app.statusbar;

/**
 * Global switch: when set, StatusBarUtils leaves every window's status bar as it is.
 */
public class Overrides {
    public static boolean ignoreFlag = false;
}
