// Stand-in for the BLE firmware device that the app updates, over Robolectric's own Bluetooth
// shadows (the link itself is ShadowOtaDeviceLink). It answers at ADDRESS only: a connection to
// any other address reports disconnected, as an out-of-range device does. Connected, it offers
// the OTA service with its control and data characteristics, keeps every byte written to them
// and reboots (drops the link) after control 0 while it runs its application, and after the
// control 3 that ends the stack image. Tests may have it drop the link before it acknowledges,
// or offer another service instead. Registered for every Robolectric run in
// robolectric.properties.
package com.calsaVan.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowOtaDevice extends ShadowBluetoothDevice
{
    public static final String ADDRESS = "0C:A5:0A:00:0F:01";
    static final UUID SERVICE = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    static final UUID CONTROL = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    static final UUID DATA = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");

    private static boolean updateMode;
    private static boolean stackDone;
    private static boolean dropBeforeAck;
    private static boolean otherService;
    private static int dropAfterBlocks;
    private static int blocks;
    private static final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private static final ByteArrayOutputStream controls = new ByteArrayOutputStream();

    @RealObject private BluetoothDevice device;

    /** Back to a device that runs its application and has received nothing. */
    public static synchronized void resetDevice()
    {
        updateMode = false;
        stackDone = false;
        dropBeforeAck = false;
        otherService = false;
        dropAfterBlocks = 0;
        blocks = 0;
        data.reset();
        controls.reset();
    }

    /** For tests: the device starts already in update mode. */
    public static synchronized void startInUpdateMode()
    {
        updateMode = true;
    }

    /** For tests: the device drops the link once it has received n data blocks. */
    public static synchronized void dropLinkAfterBlocks(int n)
    {
        dropAfterBlocks = n;
    }

    /** For tests: the device drops the link before it acknowledges the write that makes it drop. */
    public static synchronized void dropLinkBeforeAck()
    {
        dropBeforeAck = true;
    }

    static synchronized boolean dropsLinkBeforeAck()
    {
        return dropBeforeAck;
    }

    /** For tests: the device offers another service and not the OTA service. */
    public static synchronized void offerOtherService()
    {
        otherService = true;
    }

    /** Every byte written to the data characteristic, in order. */
    public static synchronized byte[] receivedData()
    {
        return data.toByteArray();
    }

    /** Every byte written to the control characteristic, in order. */
    public static synchronized byte[] receivedControls()
    {
        return controls.toByteArray();
    }

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback)
    {
        final BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        final ShadowOtaDeviceLink link = Shadow.extract(gatt);
        final String address = device.getAddress();
        // The radio reports the outcome later, after connectGatt has returned.
        new Thread(() -> {
            try {
                // This stub always reports the outcome after 20 ms, however the radio would fare.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            if (ADDRESS.equals(address)) {
                link.addDiscoverableService(otherService
                        ? new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
                        : otaService());
                link.notifyConnection(address);
            } else {
                callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
            }
        }).start();
        return gatt;
    }

    private static BluetoothGattService otaService()
    {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** Keeps a write the link has acknowledged; true when the device drops the link after it. */
    static synchronized boolean receive(BluetoothGattCharacteristic characteristic)
    {
        byte[] value = characteristic.getValue();
        if (DATA.equals(characteristic.getUuid())) {
            data.write(value, 0, value.length);
            return ++blocks == dropAfterBlocks;
        }
        controls.write(value, 0, value.length);
        if (value[0] == 0 && !updateMode) {
            updateMode = true;
            return true;
        }
        if (value[0] == 3 && updateMode && !stackDone) {
            stackDone = true;
            return true;
        }
        return false;
    }
}
