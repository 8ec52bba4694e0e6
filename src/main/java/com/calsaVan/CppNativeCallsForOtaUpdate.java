/*
 * Declares one native callback taking a message and a percentage.
 */
package com.calsaVan;

class CppNativeCallsForOtaUpdate
{
    public static native void cbUpdate(String msg,int percentage);
}
