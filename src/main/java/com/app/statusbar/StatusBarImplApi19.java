/*
 * Colours the status bar on windows that cannot paint it themselves. The bar is made translucent,
 * and a plain view with the bar's height is placed at the top of the decor view and given the
 * colour. The view carries a tag so that later calls find it and only recolour it, rather than
 * stacking new views.
 */
package com.app.statusbar;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * API 19 and 20: a translucent status bar with a coloured view of its height behind it.
 */
class StatusBarImplApi19 implements StatusBarImpl {
    private static final String TAG_STATUS_BAR = "status_bar_view";

    @Override
    public void setStatusBarColor(Window window, int color) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        View statusBarView = decorView.findViewWithTag(TAG_STATUS_BAR);
        if (statusBarView == null) {
            int resId = window.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
            // When the platform dimension is missing, the id is 0 and the view is added with
            // height 0, so the colour takes no space.
            int height = resId > 0 ? window.getContext().getResources().getDimensionPixelSize(resId) : 0;
            statusBarView = new View(window.getContext());
            statusBarView.setTag(TAG_STATUS_BAR);
            decorView.addView(statusBarView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        statusBarView.setBackgroundColor(color);
    }
}
