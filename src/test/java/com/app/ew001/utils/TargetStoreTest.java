/*
 * Checks that an address saved through TargetStore is loaded again after the application is
 * rebuilt over the same base context, and that an empty string is loaded before anything is saved.
 */
package com.app.ew001.utils;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.app.ew001.application.Ew001Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TargetStoreTest {

    @Test
    public void keepsTheAddressForTheNextStart() {
        assertEquals("", TargetStore.load());
        TargetStore.save("A0:B1:C2:D3:E4:01");

        // a new application instance over the same files, as after a restart
        Context base = ((Ew001Application) RuntimeEnvironment.getApplication()).getBaseContext();
        Ew001Application restarted = new Ew001Application();
        // attachBaseContext is protected, so it is called reflectively; it has to precede
        // onCreate, as it does when the framework starts an application.
        ReflectionHelpers.callInstanceMethod(restarted, "attachBaseContext", ReflectionHelpers.ClassParameter.from(Context.class, base));
        restarted.onCreate();
        assertEquals("A0:B1:C2:D3:E4:01", TargetStore.load());
    }
}
