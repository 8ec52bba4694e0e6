/*
 * Declares static native callbacks, implemented in native code, for detected devices, scan stop
 * and errors.
 */
package com.calsaVan;

class CppNativeCalls
{
    public static native void cbDetectDevice(String deviceName, String deviceAddress, int rssi, int txpower);
    public static native void cbStopScan();
    public static native void cbError(String msg);
    public static native void cbScanFailed(String msg);
}
