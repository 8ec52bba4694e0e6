/*
 * Robolectric tests of the app's entry activity and of two NativeUtils helpers. Each test builds
 * BluetoothOtaUpdateJva with setup(), which takes it through create, start and resume, and then
 * checks the result on the main looper.
 */
package com.calsaVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launcherStartsTheOtaActivityThroughToResumed() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.garnevan.Cast");
        // The launcher intent for the package must name BluetoothOtaUpdateJva. If there is no such
        // intent or component, this line throws instead of failing the assert.
        assertEquals(BluetoothOtaUpdateJva.class.getName(), launch.getComponent().getClassName());

        BluetoothOtaUpdateJva activity = Robolectric.buildActivity(BluetoothOtaUpdateJva.class, launch).setup().get();

        assertTrue(activity.isResumed());
    }

    @Test
    public void logToastFromAnotherThreadShowsOnTheMainThread() throws Exception {
        BluetoothOtaUpdateJva activity = Robolectric.buildActivity(BluetoothOtaUpdateJva.class).setup().get();
        // A one-element array, because the lambda can capture only effectively final locals; join
        // makes the written value visible to this thread.
        int[] ret = new int[1];
        Thread caller = new Thread(() -> ret[0] = NativeUtils.logToast("Device found", activity));
        caller.start();
        caller.join();

        assertEquals(1, ret[0]);
        // Idling the main looper runs what logToast posted there from the other thread, and only
        // then can the toast text be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Device found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wakeLockHoldsAScreenDimLockAndSaysSo() {
        BluetoothOtaUpdateJva activity = Robolectric.buildActivity(BluetoothOtaUpdateJva.class).setup().get();

        new NativeUtils().wakeLock(activity);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wakelock on", ShadowToast.getTextOfLatestToast());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The lock's level is read from its mFlags field by reflection, and it must equal
        // SCREEN_DIM_WAKE_LOCK.
        assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
    }
}
