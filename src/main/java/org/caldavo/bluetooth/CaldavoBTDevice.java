/*
 * Wraps one Bluetooth device for RFCOMM serial traffic. CaldavoBTManager fills the public fields,
 * and Connect opens mSocket. Write, Read, IsConnected and Disconnect all go through mSocket, so
 * Connect must run first.
 */
package org.caldavo.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class CaldavoBTDevice {

    public BluetoothDevice mDevice;
    public String mDeviceName;
    public boolean mIsPaired;
    public static UUID sSerialPortUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public BluetoothSocket mSocket;

    public String GetName() {
        return mDeviceName;
    }
    public boolean IsPaired() {
        return mIsPaired;
    }

    public boolean Connect() {
        try {
            Log.d("Req Socket:", sSerialPortUUID.toString());
            // The socket is stored before connecting, so after a failed connect mSocket still
            // holds the unconnected socket.
            mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(sSerialPortUUID);
            Log.d("Connect:", mDeviceName);
            mSocket.connect();
            return true;
        }
        catch (IOException e) {
            Log.d("Connect Exception:", e.getMessage());
            return false;
        }
    }

    public boolean Disconnect() {
        try {
            mSocket.close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    public boolean IsConnected() {
        return mSocket.isConnected();
    }

    /**
     * Returns data.length once the whole array is written, or -1 on an IOException.
     */
    public int Write (byte[] data)
    {
        try {
            OutputStream out = mSocket.getOutputStream();
            out.write(data);
        }
        catch (IOException e) {
            return -1;
        }
        return data.length;
    }

    /**
     * Passes on InputStream.read: the number of bytes read, which can be fewer than data.length,
     * or -1 at end of stream, which here also stands for an IOException.
     */
    public int Read(byte[] data)
    {
        try {
            InputStream in = mSocket.getInputStream();
            return in.read(data);
        }
        catch (IOException e) {
            return -1;
        }
    }
}
