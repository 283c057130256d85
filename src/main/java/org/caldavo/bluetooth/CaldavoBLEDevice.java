/*
 * Wraps an Android Bluetooth LE GATT client for one device and offers blocking calls over its
 * callbacks. Connect, SendData, RecvDataReq and EnableNotifications each start an asynchronous
 * GATT operation and then wait on a ZWaitSynchronizer, which the matching callback in
 * mGattCallback releases. Service discovery fills a map keyed by GetUuidHash, and callers name
 * characteristics by that 32-bit hash, so Connect must succeed before the data calls can find
 * anything. Received data, errors and disconnects go to native code through the native methods,
 * each tagged with mDevice.hashCode().
 */
package org.caldavo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.caldavo.android.AndroidVersionHelper;

public class CaldavoBLEDevice {

    private static final String TAG = "CaldavoBLEDevice";
    private static final String TAG_RSSI = "CaldavoBLERSSI";

    /**
     * The single monitor that all three synchronizers wait and notify on.
     */
    private final CaldavoBLEDevice self = this;
    private final boolean logData = false;
    private final boolean logConnect = true;
    private final boolean logWaits = false;

    /**
     * Written by Connect and Disconnect and by onConnectionStateChange; IsConnected also requires
     * completed service discovery.
     */
    private int mConnectionState = BluetoothGatt.STATE_DISCONNECTED;

    private int mInterfaceID = 0;

    /**
     * Shared by SendData and RecvDataReq, and released by both onCharacteristicWrite and
     * onCharacteristicRead.
     */
    private ZWaitSynchronizer mSynchronizer = new ZWaitSynchronizer();
    /**
     * Released only by onServicesDiscovered, on success or failure alike.
     */
    private ZWaitSynchronizer mConnectSynchronize = new ZWaitSynchronizer();
    /**
     * Released only by onDescriptorWrite.
     */
    private ZWaitSynchronizer mDescriptorWriteSynchronize = new ZWaitSynchronizer();

    private boolean mHasLoggedData = false;

    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private String mName;
    private BluetoothAdapter mAdapter;
    private Context mContext;
    /**
     * Filled by onServicesDiscovered and not cleared by Disconnect; when two UUIDs give the same
     * hash, the one put later wins.
     */
    private HashMap<Integer, BluetoothGattCharacteristic> mCharacteristics = new HashMap<Integer, BluetoothGattCharacteristic>();

    /**
     * Set only by a successful onServicesDiscovered and cleared by Disconnect.
     */
    private boolean mServiceDiscoveryComplete = false;
    /**
     * A one-shot flag: a caller sets it and waits, and a GATT callback clears it to end the wait.
     */
    private class ZWaitSynchronizer {
        private boolean     mWaiting = false;
        private long        mWaitStartTimestamp = 0;
        private String      mWaitString;

        /**
         * Blocks the caller for up to maxTime ms, until WaitFinished clears mWaiting. It returns
         * true only if that happened in time. All three synchronizers wait and notify on the same
         * monitor (self), so WaitFinished wakes every waiter, and each goes on waiting until its
         * own WaitFinished or its timeout.
         */
        public boolean WaitForAction( String message, String action, int maxTime ) {
            boolean result = false;
            String completeDebugString = message+" waiting for "+action+" timeout " + Integer.toString(maxTime);
            mWaitString = completeDebugString;

            // A zero timeout returns true at once without waiting, which SendData uses to skip
            // waiting for sub commands.
            if( maxTime == 0 ) {
                result = true;
            } else {
                if( maxTime < 0 ) {
                    Log.w( TAG, "Invalid timeout in WaitForAction, using 100ms");
                    maxTime = 100;
                }
                synchronized( self ) {
                    mWaiting = true;
                    // The deadline is fixed once, so each wakeup waits only for the time left, not
                    // for a fresh maxTime.
                    long deadline = SystemClock.uptimeMillis() + maxTime;

                    try {
                        // Loops, since a wakeup may be spurious or come from another synchronizer.
                        for (long left = maxTime; mWaiting && left > 0; left = deadline - SystemClock.uptimeMillis()) {
                            self.wait(left);
                        }
                    } catch (InterruptedException e) {
                        // An interruption ends the wait early, and the result then depends only on
                        // whether the flag was already cleared.
                        Log.w(TAG,message+"Wait for " + action + ": Unexpected Interruption" );
                    }

                    if (mWaiting == true) {
                        Log.w( TAG, "**** ERROR: " + mWaitString + " WAIT TIMEOUT  ****" );
                    }


                    result = !mWaiting;
                }
            }
            return result;
        }

        /**
         * Clearing the flag before notifyAll lets the woken waiter leave its loop, while waiters
         * on other synchronizers still see their own flag set and wait again.
         */
        public void WaitFinished() {
            synchronized( self ) {
                mWaiting = false;
                self.notifyAll();
            }
        }
    }

    /**
     * The description passed to onAddDevice has the form N<name>;H<hash>;I<id>;, so name "Pod",
     * hash 12345 and ID 2 give "NPod;H12345;I2;". The hash is the same userContext that every
     * later native callback carries.
     */
    public CaldavoBLEDevice( Context context, BluetoothDevice device, int interfaceID, BluetoothAdapter adapter, String name ) {
        mAdapter = adapter;
        mDevice = device;
        mName = name;
        mContext = context;
        mInterfaceID = interfaceID;
        Log.d(TAG, "Created Caldavo BLE Device " + mName +" Interface ID:"+Integer.toString(mInterfaceID));
        onAddDevice("N"+mName +";H"+ mDevice.hashCode()+ ";I"+Integer.toString(mInterfaceID) +";");
    }

    /**
     * connectGatt is posted to the main looper, and this thread then blocks for up to 6000 ms.
     * Because only onServicesDiscovered releases mConnectSynchronize, true needs both a link and
     * successful discovery; a failed link leaves the wait to run until it times out.
     */
    public synchronized boolean Connect() {
        boolean result = false;
        if(mDevice != null && mContext != null ){
            new Handler(mContext.getMainLooper()).post(

                    new Runnable() {
                        public void run() {
                            Log.d(TAG, mName + " calling connectGatt from UI thread");
                            mConnectionState = BluetoothProfile.STATE_CONNECTING;
                            // A client left by an earlier attempt is closed before it is replaced.
                            if (mGatt != null) {
                                mGatt.close();
                            }

                            // On API 23 and later the LE transport is requested explicitly.
                            if (AndroidVersionHelper.isApi23Available()) {
                                mGatt = mDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                            } else {
                                mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
                            }
                        }
                    }
            );
            //wait for connect

            boolean connectResult = mConnectSynchronize.WaitForAction( "Connect to device", "read", 6000 );
            // After the wait the constructor's name is replaced by the name the device reports,
            // which GetDeviceName then returns.
            mName = mDevice.getName();
            Log.d(TAG, mName + " Connect initiated");

            if( !mServiceDiscoveryComplete ) {
                Log.d(TAG, "service discovery failed");
            }

            if( connectResult && mServiceDiscoveryComplete ) {
                result = true;
            }
        } else {
            Log.w( TAG, "Attempt to connect with missing device or context" );
        }
        return result;
    }

    /**
     * The state is set to DISCONNECTING before disconnect() so that onConnectionStateChange can
     * tell a requested disconnect from one the device caused. Nulling mGatt makes the later data
     * calls fail; the client is closed in the callback. The method returns true whenever a device
     * and context exist, even if nothing was connected.
     */
    public boolean Disconnect() {
        boolean result = false;
        if(mDevice != null && mContext != null ) {
            if (mGatt != null) {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
                mGatt.disconnect();
                mGatt = null;
                mServiceDiscoveryComplete = false;
            }
            Log.d(TAG, mDevice.getName() + " Disconnect initiated");
            result = true;
        } else {
            Log.w(TAG, "Attempt to disconnect with missing device or context");
        }
        return result;
    }

    public boolean IsConnected() {
        return (mConnectionState == BluetoothGatt.STATE_CONNECTED) && mServiceDiscoveryComplete;
    }

    public BluetoothDevice GetDevice() {
        return mDevice;
    }

    // Returns the address of the device
    public String GetDeviceAddress() {
        String result = "";

        if(mDevice == null ) {
            Log.w( TAG, "Attempt to get device address with no device!" );
        } else {
            result = mDevice.getAddress();
        }
        return result;
    }

    // Returns the name of the device
    public String GetDeviceName() {
        String result = "";

        if(mDevice == null ) {
            Log.w( TAG, "Attempt to get device name with no device!" );
        } else {
            result = mName;
        }
        return result;
    }


    // Returns the connection state of the device
    public int GetConnectionState() {
        return mConnectionState;
    }

    /**
     * Forwards to native code, tagged with the same device hash as the other callbacks.
     */
    public void UpdateRSSI(int currentRSSI, int txPower ) {
        if(mDevice != null && mContext != null ) {
            onUpdateRSSI( mDevice.hashCode(), currentRSSI, txPower );
        } else {
            Log.w( TAG_RSSI, "Attempt to Update RSSI with missing device or context" );
        }
    }

    public void UpdateDeviceFlags( boolean hasLoggedData, boolean isLogging, int subType ) {
        if(mDevice != null && mContext != null ) {
            onUpdateDeviceFlags(mDevice.hashCode(), hasLoggedData, isLogging, subType);
        } else {
            Log.w( TAG, "Attempt to Update DeviceFlags with missing device or context" );
        }
    }

    /**
     * Callers pass the value GetUuidHash gave for the characteristic's UUID; a miss is logged and
     * returns null.
     */
    private BluetoothGattCharacteristic FindCharacteristic( int uuidHash ) {

        BluetoothGattCharacteristic result = mCharacteristics.get(uuidHash);
        if( result == null ) {
            Log.w(TAG, "Failed to find characteristic: "+ Integer.toHexString(uuidHash) );
        }
        return result;
    }

    /**
     * The result of setCharacteristicNotification is replaced by the wait result, so true means an
     * onDescriptorWrite arrived within 2000 ms.
     */
    public synchronized boolean EnableNotifications( int uuid, boolean enable ) {
        BluetoothGattCharacteristic characteristic = FindCharacteristic( uuid );
        boolean result = false;

        // After Disconnect mGatt is null, while the characteristics found earlier remain.
        result = (characteristic != null) && (mGatt != null);

        if( result ) {
            result = mGatt.setCharacteristicNotification(characteristic, enable);
            Log.w(TAG,"Enable BLE characteristic notifications finished "+result+", uuid: " + uuid + ", enable: "+enable);
            // The standard Client Characteristic Configuration descriptor, which the device reads
            // to decide whether to send notifications.
            UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            BluetoothGattDescriptor desc = characteristic.getDescriptor( clientConfigUuid );
            desc.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(desc);
            result = mDescriptorWriteSynchronize.WaitForAction( "WriteDescriptor", "writeDescriptor", 2000 );
        } else {
            Log.w(TAG,"Enable Notifications failed to find characteristic or connection! "+uuid + ", enable: "+enable);
        }
        return result;
    }

    public synchronized boolean SendData( int uuid, byte[] data , boolean writeWithResponse) {
        BluetoothGattCharacteristic characteristic = FindCharacteristic( uuid );
        boolean result = false;
        boolean processingSubCommand = false;
        // Bits 8 to 15 of the hash, for example 0x03 from 0x4A000305.
        int subCommand = (uuid >> 8) & 0xff;

        result = (characteristic != null);
        if( result ) {
            if( mGatt != null ) {
                // With response uses an acknowledged write, and without response uses an
                // unacknowledged one.
                characteristic.setWriteType( writeWithResponse?BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE );
                characteristic.setValue( data );
                result = mGatt.writeCharacteristic(characteristic);

                // 4A ?? <sub command 1..9> 05
                processingSubCommand = ((uuid >> 24) == 0x4A) && ((uuid&0xff) == 0x5) && (subCommand >0 && subCommand < 10);

                if( result ) {
                    // Waits for onCharacteristicWrite: 0 ms for sub commands, so the result is
                    // only whether the write was queued; 3000 ms for acknowledged writes; 2000 ms
                    // otherwise. For example, 0x4A000305 has top byte 0x4A, low byte 0x05 and sub
                    // command 3, so it does not wait.
                    int maxTime = 2000;
                    if (processingSubCommand) {
                        // sub commands don't wait for the write callback
                        maxTime = 0;
                    } else {
                        if( writeWithResponse ) {
                            maxTime = 3000;
                        }
                    }
                    result = mSynchronizer.WaitForAction("SendData", "write", maxTime);
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    public boolean SetDeferredRecvData( boolean deferOp ) {

        return true;
    }
    /**
     * Only starts a read and waits up to 3000 ms for onCharacteristicRead. The bytes reach native
     * code through onRecvData, not through the return value.
     */
    public synchronized boolean RecvDataReq( int uuid, int maxSize ) {
        BluetoothGattCharacteristic characteristic = FindCharacteristic( uuid );
        boolean result = false;

        result = (characteristic != null);
        if( result ) {
            if (mGatt != null) {
                result = mGatt.readCharacteristic(characteristic);
                if (result) {
                    result = mSynchronizer.WaitForAction("RecvDataReq", "read", 3000);
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    // Sets whether or not this device has logged data
    public void SetHasLoggedData( boolean loggedData ) {
        mHasLoggedData = loggedData;
    }

    public boolean GetHasLoggedData() {
        return mHasLoggedData;
    }

    /**
     * UUIDs whose first 16 bits are 0x4A5C map to 0x4A in the top byte, bits 32 to 39 of the UUID
     * in bits 8 to 15, and bits 16 to 23 in the low byte. For example, 4A5C0003-0500-... gives
     * 0x4A000305.
     */
    public static int GetUuidHash( UUID uuid ) {

        int result = 0;
        long hi = uuid.getMostSignificantBits();
        long low = uuid.getLeastSignificantBits();
        if( (hi>>48) == 0x4A5C ) {
            result = (int)(((hi>>24) & 0xff00L) | 0x4a000000L | ((hi>>16) & 0xffL));
        } else {
            ByteBuffer uuidBytes = ByteBuffer.wrap( new byte[16] );
            uuidBytes.putLong(hi);
            uuidBytes.putLong(low);

            // The bytes are big-endian from the UUID, but each word is assembled little-endian
            // from four of them.
            int w0 = (uuidBytes.get(0)&0xff | uuidBytes.get(1)<<8 & 0xff00 | uuidBytes.get(2)<<16 & 0xff0000 | uuidBytes.get(3)<<24 & 0xff000000);
            int w1 = (uuidBytes.get(4)&0xff | uuidBytes.get(5)<<8 & 0xff00 | uuidBytes.get(6)<<16 & 0xff0000 | uuidBytes.get(7)<<24 & 0xff000000);
            int w2 = (uuidBytes.get(8)&0xff | uuidBytes.get(9)<<8 & 0xff00 | uuidBytes.get(10)<<16 & 0xff0000 | uuidBytes.get(11)<<24 & 0xff000000);
            int w3 = (uuidBytes.get(12)&0xff | uuidBytes.get(13)<<8 & 0xff00 | uuidBytes.get(14)<<16 & 0xff0000 | uuidBytes.get(15)<<24 & 0xff000000);

            // This matches UUIDs that end like the Bluetooth base UUID (...00805F9B34FB). The
            // 16-bit short UUID comes out byte-swapped: 0x2902 has bytes 00 00 29 02, so w0 is
            // 0x02290000 and the result is 0x0229.
            if (w3==0xFB349B5F) {
                result = (w0>>16) & 0xFFFF;
            } else {
                // Any other UUID gets the bitwise complement of the wrapped sum of its four words.
                result = ~(w0+w1+w2+w3);
            }
        }

        return result;
    }

    /**
     * Lower-case hex with no leading zeros, for example "4a000305" or "229".
     */
    public static String GetUuidHashStr( UUID uuid ) {
        return Integer.toHexString(GetUuidHash(uuid));
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onDescriptorWrite (BluetoothGatt gatt,  BluetoothGattDescriptor descriptor, int status) {
            Log.w(TAG,"onDescriptorWrite "+status);
            mDescriptorWriteSynchronize.WaitFinished();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // The old state is kept because the disconnect branch needs to know whether Disconnect
            // asked for it.
            int originalState = mConnectionState;
            mConnectionState = newState;
            Log.i(TAG, "onConnectionStateChange with status " + status + " new State " + newState);

            if( newState == BluetoothProfile.STATE_CONNECTED ) {
                Log.i(TAG, mName + " Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i(TAG, mName + " Attempting to start service discovery:");
                // If discovery cannot start, the error is reported, and Connect stays blocked,
                // since only onServicesDiscovered releases it.
                if (!gatt.discoverServices()) {
                    onGattError(BluetoothGatt.GATT_FAILURE);
                }
            } else if( newState == BluetoothProfile.STATE_DISCONNECTED ) {
                gatt.close();
                // Any disconnect not preceded by Disconnect is reported to native code as
                // GATT_FAILURE, including a failed connection attempt that was still CONNECTING.
                if( originalState == BluetoothProfile.STATE_DISCONNECTING) {
                    //user originated disconnect
                    Log.i(TAG, mName + " Disconnected through User Interface.");
                } else {
                    //user off initiated disconnect
                    Log.w(TAG, mName + " Disconnected via powering device Off");
                    onDisconnectDevice(mDevice.hashCode(), BluetoothGatt.GATT_FAILURE );
                }
            } else {
                Log.i(TAG, mName + " GATT server connection state changed to "+newState);
                if( status != BluetoothGatt.GATT_SUCCESS ) {
                    onGattError(status);
                }
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Every characteristic of every service is stored under its hash, replacing entries
            // left from an earlier connection that share the same hash.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Iterator<BluetoothGattService> services_it = gatt.getServices().iterator();
                BluetoothGattService currentService;
                BluetoothGattCharacteristic currentCharacteristic;
                while( services_it.hasNext() ) {
                    currentService = services_it.next();
                    Iterator<BluetoothGattCharacteristic> characteristic_it = currentService.getCharacteristics().iterator();
                    while( characteristic_it.hasNext() ) {
                        currentCharacteristic = characteristic_it.next();
                        mCharacteristics.put(GetUuidHash(currentCharacteristic.getUuid()),currentCharacteristic);
                    }
                }
                mServiceDiscoveryComplete = true;
                Log.i(TAG, "GATT Service discovery complete");
            } else {
                Log.w(TAG, mName + " onServicesDiscovered received error status: " + status);
                onGattError(status);
            }
            // Releasing on failure too lets Connect return at once with false instead of waiting
            // out its timeout.
            mConnectSynchronize.WaitFinished();
        }

        // Errors reach native code only while the state is connected or disconnecting; in other
        // states they are only logged.
        private void onGattError( int status ){
            Log.w(TAG, "OnGattError " + status);
            if( mConnectionState == BluetoothGatt.STATE_CONNECTED || mConnectionState == BluetoothGatt.STATE_DISCONNECTING ) {
                onDeviceError( mDevice.hashCode(), status );
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // The wait is released before the status check, so RecvDataReq returns true even when
            // the read failed.
            mSynchronizer.WaitFinished();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onRecvData( mDevice.hashCode(), GetUuidHash( characteristic.getUuid() ), characteristic.getValue() );
            } else {
                Log.w(TAG, "onCharacteristic read received error status: " + status);
                onGattError( status );
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications go straight to native code and do not touch any synchronizer.
            onRecvData( mDevice.hashCode(), GetUuidHash( characteristic.getUuid() ), characteristic.getValue() );
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if( status != BluetoothGatt.GATT_SUCCESS ) {
                Log.w( TAG, "onCharacteristicWrite received error status: "+status );
                onGattError( status );
            }
            // The wait is released after any error has been reported, so a failed write still ends
            // SendData's wait.
            mSynchronizer.WaitFinished();
        }
    };

    /**
     * Implemented in native code; every call in this class passes mDevice.hashCode() as
     * userContext and a GetUuidHash value as uuid.
     */
    public native void onRecvData( int userContext, int uuid, byte[] data );
    public native void onDeviceError( int userContext, int errorCode );
    public native void onAddDevice( String description );
    public native void onDisconnectDevice( int userContext, int errorCode );
    public native void onUpdateDeviceFlags( int userContext, boolean hasLoggedData, boolean isLogging, int subType);
    public native void onUpdateRSSI( int userContext, int currentRSSI, int txPower );
}
