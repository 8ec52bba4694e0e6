package com.calsaVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import com.calsaVan.stubs.ShadowNativeSide;
import com.calsaVan.stubs.ShadowOtaDevice;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private BluetoothOtaUpdateJva activity;

    @Before
    public void setUp() {
        // Statics outlive a test in Robolectric's sandbox: start each test as a fresh process would.
        ReflectionHelpers.setStaticField(BluetoothOtaUpdateJva.class, "mGatt", null);
        // The device goes back to running its application with nothing received, and the progress
        // log is emptied, so each test's assertions see only its own writes and reports.
        ShadowOtaDevice.resetDevice();
        ShadowNativeSide.reset();
        activity = Robolectric.buildActivity(BluetoothOtaUpdateJva.class).setup().get();
    }

    /** [header][stack][header][application][last header]; a header is 4 little-endian ints. */
    private static byte[] image(int stackLength, int appLength) {
        // Three 16-byte headers plus both payloads, so image(45, 27) is 48 + 45 + 27 = 120 bytes.
        ByteBuffer image = ByteBuffer.allocate(48 + stackLength + appLength).order(ByteOrder.LITTLE_ENDIAN);
        // The first int is the length rounded up to whole units of 20, as in (45 + 19) / 20 = 3,
        // and the next two are 20 and the exact length. The payload bytes follow a pattern, so a
        // lost or reordered byte changes the array.
        image.putInt((stackLength + 19) / 20).putInt(20).putInt(stackLength).putInt(0x5eed);
        for (int i = 0; i < stackLength; i++) image.put((byte) (i * 7 + 1));
        image.putInt((appLength + 19) / 20).putInt(20).putInt(appLength).putInt(0xa99);
        for (int i = 0; i < appLength; i++) image.put((byte) (i * 13 + 5));
        // The closing header holds 1, 16 and two zeros, with no payload after it.
        image.putInt(1).putInt(16).putInt(0).putInt(0);
        return image.array();
    }

    private int update(String address, byte[] content) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        // On its own thread, as the native side calls it: an update that hangs fails the test.
        FutureTask<Integer> update = new FutureTask<>(
                () -> BluetoothOtaUpdateJva.nativeUpdateFirmware(address, file.getPath(), 1, activity));
        Thread thread = new Thread(update);
        // A daemon thread, so a thread still stuck after the timeout does not keep the JVM from
        // exiting.
        thread.setDaemon(true);
        thread.start();
        // get rethrows an exception from nativeUpdateFirmware wrapped in ExecutionException, and
        // throws TimeoutException after 60 seconds.
        return update.get(60, TimeUnit.SECONDS);
    }

    private static String last(List<String> lines) {
        // Throws on an empty list, so it is used only where at least one progress line is
        // expected.
        return lines.get(lines.size() - 1);
    }

    @Test
    public void wholeUpdateSendsTheFileBetweenControlWrites() throws Exception {
        byte[] firmware = image(45, 27);

        assertEquals(0, update(ShadowOtaDevice.ADDRESS, firmware));

        // The device must have kept the whole file byte for byte, all three headers included.
        assertArrayEquals(firmware, ShadowOtaDevice.receivedData());
        assertArrayEquals(new byte[] {0, 0, 3, 0, 3, 0, 3}, ShadowOtaDevice.receivedControls());
        assertEquals("Firmware update done 100%", last(ShadowNativeSide.progress()));
    }

    @Test
    public void errorPathsReturnTheirCodes() throws Exception {
        assertEquals(-1, update(ShadowOtaDevice.ADDRESS, new byte[0]));
        byte[] zeroFirst = image(45, 27);
        // The first header's first int is 3, which fits in its low byte, so zeroing byte 0 makes
        // that int 0.
        zeroFirst[0] = 0;
        assertEquals(-1, update(ShadowOtaDevice.ADDRESS, zeroFirst));
        // Cut from 120 to 110 bytes, the closing header that starts at byte 104 is incomplete.
        assertEquals(-1, update(ShadowOtaDevice.ADDRESS, Arrays.copyOf(image(45, 27), 110)));
        // None of the three malformed files gets as far as a control write or a progress report.
        assertEquals(0, ShadowOtaDevice.receivedControls().length);
        assertTrue(ShadowNativeSide.progress().isEmpty());

        assertEquals(-3, update("0C:A5:0A:00:0F:02", image(45, 27)));
        assertEquals("cannot connect to device 100%", last(ShadowNativeSide.progress()));
        // From here the device connects but offers no OTA service, which yields the same code.
        ShadowOtaDevice.offerOtherService();
        assertEquals(-3, update(ShadowOtaDevice.ADDRESS, image(45, 27)));
        assertEquals("cannot connect to device 100%", last(ShadowNativeSide.progress()));

        // Blocks 1 to 4 are the stack image, 5 to 7 the application image, 8 the last header.
        for (int blocks : new int[] {2, 8}) {
            // Reset on each round, because the previous drop left the device in update mode with
            // data received and a drop count set.
            ShadowOtaDevice.resetDevice();
            ShadowOtaDevice.dropLinkAfterBlocks(blocks);
            assertEquals(-2, update(ShadowOtaDevice.ADDRESS, image(45, 27)));
            assertEquals("Lost device connection 100%", last(ShadowNativeSide.progress()));
        }
    }

    @Test
    public void deviceThatDropsTheLinkBeforeAcknowledgingIsUpdated() throws Exception {
        // The write that causes each drop now gets no acknowledgement, yet the update must still
        // finish with the same writes.
        ShadowOtaDevice.dropLinkBeforeAck();
        byte[] firmware = image(45, 27);

        assertEquals(0, update(ShadowOtaDevice.ADDRESS, firmware));

        assertArrayEquals(firmware, ShadowOtaDevice.receivedData());
        assertArrayEquals(new byte[] {0, 0, 3, 0, 3, 0, 3}, ShadowOtaDevice.receivedControls());
    }

    @Test
    public void deviceAlreadyInUpdateModeIsUpdatedOnTheSameLink() throws Exception {
        // With update mode already on, the first control 0 causes no reboot, and the progress line
        // checked below shows the already-connected path was taken.
        ShadowOtaDevice.startInUpdateMode();
        byte[] firmware = image(41, 60);

        assertEquals(0, update(ShadowOtaDevice.ADDRESS, firmware));

        assertTrue(ShadowNativeSide.progress().contains("Already connected to device in Dfu mode 0%"));
        assertArrayEquals(firmware, ShadowOtaDevice.receivedData());
    }

    @Test
    public void connectWaitsForServicesAndDisconnectClosesTheLink() {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(ShadowOtaDevice.ADDRESS);

        BluetoothOtaUpdateJva.connectToDevice(device);

        ShadowOtaDevice shadowDevice = Shadow.extract(device);
        BluetoothGatt gatt = shadowDevice.getBluetoothGatts().get(0);
        assertTrue(gatt.getService(UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0")) != null);
        BluetoothOtaUpdateJva.disconnect();
        // The link that connectToDevice opened must end closed, not only disconnected.
        assertTrue(((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed());
    }

    @Test
    public void bytesToHexGivesTwoUppercaseDigitsAByte() {
        // 0x0A and the negative byte 0xFF each give exactly two uppercase digits, so no sign
        // extension reaches the text.
        assertEquals("0AFF", BluetoothOtaUpdateJva.bytesToHex(new byte[] {0x0A, (byte) 0xFF}));
    }
}
