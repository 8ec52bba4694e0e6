// Stand-in for the BLE link to the firmware device of ShadowOtaDevice, over Robolectric's
// ShadowBluetoothGatt, which acknowledges each write unless the device drops the link first. The
// device keeps what was written, and the link drops when the device reboots. Registered for every
// Robolectric run in robolectric.properties.
package com.calsaVan.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowOtaDeviceLink extends ShadowBluetoothGatt
{
    @RealObject private BluetoothGatt gatt;

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        if (!isConnected()) return false;
        boolean drop = ShadowOtaDevice.receive(characteristic);
        if (!(drop && ShadowOtaDevice.dropsLinkBeforeAck()) && !super.writeCharacteristic(characteristic)) return false;
        // This disconnects within this call. On Android the disconnect callback comes later.
        if (drop) notifyDisconnection(gatt.getDevice().getAddress());
        return true;
    }
}
