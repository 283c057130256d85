/*
 * Runs the classic Bluetooth manager on Robolectric's shadow adapter. Starting and stopping
 * discovery toggle the adapter's discovering state, and each bonded device comes back from
 * GetDevices as a paired CaldavoBTDevice. A connected device's Write and Read pass bytes through
 * the shadow socket's output sink and input feeder.
 */
package org.caldavo.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Classic Bluetooth (SPP). */
@RunWith(RobolectricTestRunner.class)
public class CaldavoBTManagerTest {

    @Test
    public void bondedDeviceConnectsAndMovesBytes() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The manager keeps the adapter of the sandbox it was first loaded in.
        CaldavoBTManager.mAdapter = adapter;
        BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bonded).setName("Meter");
        // The adapter is enabled and given exactly one bonded device, which is what GetDevices
        // later returns as the single entry.
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));

        CaldavoBTManager.GetInstance().StartDiscovery();
        assertTrue(adapter.isDiscovering());
        CaldavoBTManager.GetInstance().StopDiscovery();
        assertFalse(adapter.isDiscovering());

        CaldavoBTDevice[] devices = CaldavoBTManager.GetInstance().GetDevices();
        assertEquals(1, devices.length);
        CaldavoBTDevice device = devices[0];
        assertTrue(device.IsPaired());
        assertEquals("Meter", device.GetName());

        assertTrue(device.Connect());
        assertTrue(device.IsConnected());
        // Connect must come first so that mSocket holds a socket whose shadow exposes the byte
        // streams.
        ShadowBluetoothSocket socket = shadowOf(device.mSocket);
        assertEquals(3, device.Write(new byte[] {1, 2, 3}));
        byte[] sent = new byte[3];
        assertEquals(3, socket.getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[] {1, 2, 3}, sent);

        // Read returns only the two bytes the feeder supplied, not the eight the buffer could
        // hold.
        socket.getInputStreamFeeder().write(new byte[] {9, 8});
        byte[] received = new byte[8];
        assertEquals(2, device.Read(received));
        assertEquals(9, received[0]);

        assertTrue(device.Disconnect());
        assertFalse(device.IsConnected());
    }
}
