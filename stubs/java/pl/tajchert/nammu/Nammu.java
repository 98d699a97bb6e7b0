/*
 * Each request gets a new code that maps to its callback until the result arrives; the callback
 * hears granted only when results arrived and all were granted, and init must come before
 * checkPermission.
 */
package pl.tajchert.nammu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Nammu permission library (not served by any registry): the calls the app
 * makes, done with the platform's own permission calls.
 */
public class Nammu {
    private static Context context;
    private static final Map<Integer, PermissionCallback> pending = new HashMap<>();
    private static int nextRequestCode = 1;

    public static void init(Context context) {
        Nammu.context = context.getApplicationContext();
    }

    public static boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user; the answer reaches the callback through onRequestPermissionsResult.
     */
    public static void askForPermission(Activity activity, String permission, PermissionCallback callback) {
        int requestCode = nextRequestCode++;
        pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending.remove(requestCode);
        if (callback == null) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.permissionRefused();
                return;
            }
        }
        if (grantResults.length > 0) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
