package com.app.statusbar;

import android.view.Window;

/**
 * Paints the status bar of a window; one implementation per API range.
 */
interface StatusBarImpl {
    void setStatusBarColor(Window window, int color);
}
