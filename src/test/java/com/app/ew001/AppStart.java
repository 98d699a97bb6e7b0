/*
 * Starts the app through the package's launch intent rather than a named activity, so it opens
 * whatever the manifest makes the launcher. Bluetooth is enabled and a Radio broadcasts an earbud
 * set built from 1150. After one second of main-looper time it prints the launcher's name and the
 * start button's label, enabled state and hint. It then lays the decor view out at 480 by 800
 * pixels, draws it into a bitmap and saves that as a PNG. It asserts nothing; its output is for
 * reading.
 */
package com.app.ew001;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bitaxon.app.ew001.wizard.freebuds.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import earbuds.Earbud;
import earbuds.Radio;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would (the manifest's launcher activity), with the
 * stand-in earbuds and box on the air, prints what the screen shows and writes target/start-screen.png.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new Radio(context, Earbud.set(1150)).start();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name is resolved by reflection so the test names no activity itself;
        // asSubclass throws ClassCastException if the launcher is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Gives posted work, such as scan results from the Radio, one second to update the screen
        // before it is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View start = activity.findViewById(R.id.start_upgrade_btn);
        System.out.println("screen: " + launcher.getSimpleName());
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.start_upgrade_btn_text)).getText());
        System.out.println("button: " + (start.isEnabled() ? "enabled" : "disabled"));
        System.out.println("hint: " + ((TextView) activity.findViewById(R.id.start_upgrade_hint)).getText());

        View root = activity.getWindow().getDecorView();
        // Exact 480 by 800 specs fix the picture's size whatever display Robolectric emulates, and
        // match the bitmap created below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so the file lands under the directory the test runs from; if
        // target does not exist, the constructor throws.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start-screen.png");
    }
}
