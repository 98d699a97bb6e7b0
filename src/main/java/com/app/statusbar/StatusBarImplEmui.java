package com.app.statusbar;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * API 21 and later: the window draws the status bar background itself, in the given colour.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class StatusBarImplEmui implements StatusBarImpl {
    @Override
    public void setStatusBarColor(Window window, int color) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
