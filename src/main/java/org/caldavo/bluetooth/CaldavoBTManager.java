/*
 * Hands out wrappers for the adapter's bonded devices and starts or stops device discovery. The
 * adapter and the discovered-device set are static and shared by every caller.
 */
package org.caldavo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CaldavoBTManager {

    public static CaldavoBTManager sInstance;
    /**
     * Taken once when the class loads; getDefaultAdapter returns null on hardware without
     * Bluetooth.
     */
    public static BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    public static Set<CaldavoBTDevice> mDiscoveredDevices = new HashSet<>();

    public static CaldavoBTManager GetInstance() {
        if (sInstance == null) {
            sInstance = new CaldavoBTManager();
        }
        return sInstance;
    }

    public CaldavoBTDevice[] GetDevices()  {
        Set<BluetoothDevice> bonded = mAdapter.getBondedDevices();
        Iterator<BluetoothDevice> iterator = bonded.iterator();
        // One wrapper per bonded device, each marked paired with its name copied in; with no bonds
        // the array is empty.
        CaldavoBTDevice[] devices = new CaldavoBTDevice[bonded.size()];

        int i = 0;
        while (iterator.hasNext()) {
            CaldavoBTDevice device = new CaldavoBTDevice();
            device.mDevice = iterator.next();
            device.mIsPaired = true;
            device.mDeviceName = device.mDevice.getName ();
            devices[i] = device;
            i++;
        }
        return devices;
    }

    public void StartDiscovery() {
        // Any scan already running is cancelled and the previous results cleared before a new scan
        // starts.
        StopDiscovery();
        mDiscoveredDevices.clear();
        mAdapter.startDiscovery();
    }

    public void StopDiscovery() {
        if (mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();
        }
    }

}
