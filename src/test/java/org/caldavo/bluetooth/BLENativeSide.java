/*
 * Replaces CaldavoBLEDevice's native callbacks with recorders. Each call appends one line of text
 * to a shared list, naming the callback and its arguments, with received data shown as a hex uuid
 * key and spaced hex bytes. Tests clear the list in setUp and compare its entries in order.
 */
package org.caldavo.bluetooth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.caldavo.android.BufferUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the native callbacks of CaldavoBLEDevice, which the absent C++ side receives. */
@Implements(CaldavoBLEDevice.class)
public class BLENativeSide {
    /**
     * The list is synchronized because callbacks arrive from GATT and helper threads while the
     * test thread reads it.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected void onAddDevice(String description) { calls.add("add " + description); }

    @Implementation
    protected void onUpdateDeviceFlags(int context, boolean hasLoggedData, boolean isLogging, int subType) {
        calls.add("flags " + context + " " + hasLoggedData + " " + isLogging + " " + subType);
    }

    @Implementation
    protected void onUpdateRSSI(int context, int currentRSSI, int txPower) {
        calls.add("rssi " + context + " " + currentRSSI + " " + txPower);
    }

    @Implementation
    protected void onRecvData(int context, int uuid, byte[] data) {
        // The uuid is printed with Integer.toHexString, so the DATA key appears as f1ff with no
        // padding or prefix.
        calls.add("recv " + context + " " + Integer.toHexString(uuid) + " " + BufferUtils.getHexString(data));
    }

    @Implementation
    protected void onDeviceError(int context, int errorCode) { calls.add("error " + context + " " + errorCode); }

    @Implementation
    protected void onDisconnectDevice(int context, int errorCode) {
        calls.add("disconnect " + context + " " + errorCode);
    }
}
