package com.app.statusbar;

/**
 * API 23 and later: the Lollipop call; the icon colour is LightStatusBarCompat's part.
 */
class StatusBarImplApi23 extends StatusBarImplEmui {
}
