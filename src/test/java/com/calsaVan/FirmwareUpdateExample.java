package com.calsaVan;

import com.calsaVan.stubs.ShadowOtaDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The native side's part of a firmware update, and no more: starts the app's activity and calls
 * nativeUpdateFirmware. Not one of the tests; see README.md for its command.
 * -Dfirmware=image file, -Daddress=device address (the stand-in device's by default),
 * -Dspeed=delay after each write in ms (1 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateExample {

    @Test
    public void run() {
        BluetoothOtaUpdateJva activity = Robolectric.buildActivity(BluetoothOtaUpdateJva.class).setup().get();
        // Integer.getInteger gives 1 when -Dspeed is unset or is not a number.
        int ret = BluetoothOtaUpdateJva.nativeUpdateFirmware(System.getProperty("address", ShadowOtaDevice.ADDRESS),
                System.getProperty("firmware"), Integer.getInteger("speed", 1), activity);
        // The return code is printed and not asserted, so the run passes whatever the update
        // returns.
        System.out.println("nativeUpdateFirmware returned " + ret);
    }
}
