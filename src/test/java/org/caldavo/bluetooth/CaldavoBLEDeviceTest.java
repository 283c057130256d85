/*
 * Tests CaldavoBLEDevice against Robolectric's GATT shadow, with native callbacks recorded by
 * BLENativeSide. The cases are connecting, enabling notifications, writes with and without
 * response, reads, disconnects, and the UUID hash. connect calls device.Connect on a second
 * thread, because Connect waits for service discovery. Meanwhile the test thread idles the main
 * looper until the shadow holds a GATT, then either lets discovery succeed or reports a failure.
 * Once connected, the shadow's callback is wrapped so that answers arrive later on new threads,
 * writes to the sub characteristic go unanswered, and each descriptor answer follows an extra
 * data-write answer.
 */
package org.caldavo.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** BLE device I/O through Robolectric's GATT shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BLENativeSide.class)
public class CaldavoBLEDeviceTest {
    /**
     * The MAC's hashCode is the context value every native callback carries for this device.
     */
    private static final String MAC = "00:11:22:01:E2:40";
    private static final UUID DATA = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID SUB = UUID.fromString("4a5c0003-0005-abcd-0000-000000000001");
    /**
     * This is the standard client characteristic configuration descriptor, through which
     * notifications are switched on and off.
     */
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice bt;
    private CaldavoBLEDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback stack;
    private BluetoothGattCharacteristic data;
    private BluetoothGattCharacteristic sub;

    @Before
    public void setUp() {
        BLENativeSide.calls.clear();
        shadowOf(adapter).setEnabled(true);
        bt = adapter.getRemoteDevice(MAC);
        device = new CaldavoBLEDevice(RuntimeEnvironment.getApplication(), bt, 1029, adapter, "Temp 123-456");
        int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        data = new BluetoothGattCharacteristic(DATA, properties, 0);
        // Only the data characteristic gets a configuration descriptor, so notifications can be
        // enabled on it alone.
        data.addDescriptor(new BluetoothGattDescriptor(CONFIG, 0));
        sub = new BluetoothGattCharacteristic(SUB, properties, 0);
    }

    /** Connects from a second thread, as the native side does, while this thread runs the main looper. */
    private boolean connect(boolean discoveryWorks) throws InterruptedException {
        AtomicBoolean result = new AtomicBoolean();
        Thread caller = new Thread(() -> result.set(device.Connect()));
        caller.start();
        // Polls until Connect, on the other thread, has opened a GATT, idling the main looper in
        // case Connect posts work there.
        while (shadowOf(bt).getBluetoothGatts().isEmpty()) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        gatt = shadowOf(bt).getBluetoothGatts().get(0);
        stack = shadowOf(gatt).getGattCallback();
        if (discoveryWorks) {
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), 0);
            service.addCharacteristic(data);
            service.addCharacteristic(sub);
            shadowOf(gatt).addDiscoverableService(service);
            // Reporting the connected state lets the device go on to discover services, and
            // discovery finds the service holding both characteristics.
            shadowOf(bt).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        } else {
            // Failed discovery is reported straight to the device's callback, so Connect returns
            // false.
            stack.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        }
        // Connect has returned by this point, so result holds its answer.
        caller.join();
        // Android answers requests later, on its own thread: so does this wrapper of the shadow's
        // answers. Sub command writes get no answer; a descriptor write is answered after a late
        // answer to an earlier write.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Only writes to data are answered, so a write to sub never gets a reply.
                if (c == data) new Thread(() -> stack.onCharacteristicWrite(g, c, status)).start();
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
                new Thread(() -> stack.onCharacteristicRead(g, c, v, status)).start();
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                // The extra data-write answer arrives first, then the descriptor answer comes 100
                // ms later, checking that the device waits for the right reply.
                new Thread(() -> {
                    stack.onCharacteristicWrite(g, data, BluetoothGatt.GATT_SUCCESS);
                    LockSupport.parkNanos(100_000_000);
                    stack.onDescriptorWrite(g, d, status);
                }).start();
            }
        });
        return result.get();
    }

    @Test
    public void connectedDeviceSendsReadsAndNotifies() throws InterruptedException {
        assertTrue(connect(true));
        assertTrue(device.IsConnected());
        // GetUuidHash turns a UUID into the int key the device uses to find a characteristic.
        int key = CaldavoBLEDevice.GetUuidHash(DATA);

        assertTrue(device.EnableNotifications(key, true));
        assertTrue(device.EnableNotifications(key, false));
        // Disabling leaves the disable value in the configuration descriptor.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, data.getDescriptor(CONFIG).getValue());
        // A key with no matching characteristic returns false.
        assertFalse(device.EnableNotifications(0x1234, true));

        assertTrue(device.SendData(key, new byte[] {1, 2}, true));
        assertTrue(Arrays.equals(new byte[] {1, 2}, shadowOf(gatt).getLatestWrittenBytes()));
        // A write that asks for a response uses the default write type, and one that does not uses
        // no-response.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, data.getWriteType());
        assertTrue(device.SendData(key, new byte[] {3}, false));
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, data.getWriteType());
        assertFalse(device.SendData(0x1234, new byte[] {3}, false));
        // The sub write still returns true, though its answer never arrives.
        assertTrue(device.SendData(CaldavoBLEDevice.GetUuidHash(SUB), new byte[] {4}, true));

        data.setValue(new byte[] {0x0a, (byte) 0xff});
        assertTrue(device.RecvDataReq(key, 20));
        // The reader is released before the data is handed on.
        for (int i = 0; i < 500 && BLENativeSide.calls.size() < 2; i++) Thread.sleep(10);
        // The key prints as f1ff, the DATA hash, and the value set on the characteristic as spaced
        // hex.
        assertEquals("recv " + MAC.hashCode() + " f1ff 0a ff", BLENativeSide.calls.get(1));

        // The device going away, not asked for, is reported; one asked for is not.
        stack.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("disconnect " + MAC.hashCode() + " 257", BLENativeSide.calls.get(2));
        // Disconnect still returns true after the device has already dropped, and afterwards
        // notifications can no longer be enabled.
        assertTrue(device.Disconnect());
        assertFalse(device.EnableNotifications(key, true));
    }

    @Test
    public void connectFailsWhenDiscoveryFailsAndDisconnectIsQuiet() throws InterruptedException {
        assertFalse(connect(false));
        assertFalse(device.IsConnected());
        assertTrue(device.Disconnect());
        // Across the failed connect and the quiet disconnect, exactly one native callback is
        // recorded.
        assertEquals(1, BLENativeSide.calls.size());
    }

    @Test
    public void uuidHashes() {
        // For this UUID of the 16-bit base form, the short id 0x180a comes back with its two bytes
        // swapped, as 0x0a18.
        assertEquals(0x0a18, CaldavoBLEDevice.GetUuidHash(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")));
        assertEquals(0x4A000305, CaldavoBLEDevice.GetUuidHash(SUB));
        assertEquals(0x99de2267, CaldavoBLEDevice.GetUuidHash(UUID.fromString("00112233-4455-6677-8899-aabbccddeeff")));
    }
}
