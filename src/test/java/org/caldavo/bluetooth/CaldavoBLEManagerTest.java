/*
 * Tests CaldavoBLEManager after MGActivity attaches it. Coarse location is already granted, so
 * discovery starts without a prompt. Advertisements are built as raw scan records and delivered to
 * every registered scan callback, and the native side's records show which devices were added or
 * updated. Adapter state broadcasts are checked through the manager's log tag, and the tests show
 * that a disabled adapter, or a detached manager, starts no scan.
 */
package org.caldavo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import org.caldavo.MatchGraph.MGActivity;
import org.caldavo.MatchGraph.TestSingletons;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** BLE discovery through MGActivity's attach, and Bluetooth events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BLENativeSide.class)
public class CaldavoBLEManagerTest {
    private static final String MAC = "00:11:22:01:E2:40";
    /**
     * The context value each native callback carries for the device at MAC.
     */
    private static final int HASH = MAC.hashCode();

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private CaldavoBLEManager manager;

    @Before
    public void setUp() {
        TestSingletons.reset();
        BLENativeSide.calls.clear();
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        shadowOf(adapter).setEnabled(true);
        Robolectric.buildActivity(MGActivity.class).setup();
        manager = CaldavoBLEManager.GetInstance();
    }

    private Set<ScanCallback> scans() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    /** Delivers an advertisement with a complete local name and a TX power of -59 dBm (0xC5). */
    private void advertise(String mac, String name, int rssi) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        // The record has a length byte covering the type and the name, type 0x09 for the complete
        // local name, the name itself, then a three-byte TX power entry. For the 15-byte "Temp
        // 123-456>5B", that is a 20-byte record whose first byte is 16.
        byte[] record = Arrays.copyOf(new byte[] {(byte) (text.length + 1), 0x09}, text.length + 5);
        System.arraycopy(text, 0, record, 2, text.length);
        // The TX power entry has length 2, type 0x0a, then 0xC5, which read as a signed byte is
        // -59.
        record[text.length + 2] = 2;
        record[text.length + 3] = 0x0a;
        record[text.length + 4] = (byte) 0xC5;
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), rssi, 0);
        // Results go straight to each registered callback, bypassing any scan filter.
        for (ScanCallback callback : scans()) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    @Test
    public void scanAddsCaldavoDeviceThenUpdatesItUntilDeleted() {
        manager.StartDiscovery();
        assertEquals(1, scans().size());
        // Detach stops the scan, and attach resumes it.
        manager.detach();
        assertTrue(scans().isEmpty());
        manager.attach(app);
        assertEquals(1, scans().size());

        advertise(MAC, "Temp 123-456>5B", -60);
        // The first advertisement adds the device under the name before the '>' and then reports
        // the RSSI along with the advertised TX power.
        assertEquals(Arrays.asList("add NTemp 123-456;H" + HASH + ";I1029;", "rssi " + HASH + " -60 -59"), BLENativeSide.calls);

        BLENativeSide.calls.clear();
        advertise(MAC, "Temp 123-456>5Z", -55);
        // A second advertisement from the known device, with a different suffix after '>', updates
        // its flags instead of adding it again.
        assertEquals(Arrays.asList("flags " + HASH + " true true 1", "rssi " + HASH + " -55 -59"), BLENativeSide.calls);

        // A name whose id does not match its MAC address is ignored, even from a known address.
        BLENativeSide.calls.clear();
        advertise(MAC, "Temp 654-321>5B", -55);
        assertTrue(BLENativeSide.calls.isEmpty());

        // Once the device is deleted, the same advertisement adds it anew.
        manager.DeleteDevice(HASH);
        advertise(MAC, "Temp 123-456>5B", -60);
        assertTrue(BLENativeSide.calls.get(0).startsWith("add NTemp 123-456;"));

        manager.StopDiscovery();
        assertTrue(scans().isEmpty());
    }

    @Test
    public void ohausAndPolarDevicesAreAddedWithTheirInterfaces() {
        manager.StartDiscovery();
        advertise("00:11:22:33:44:01", "OHBT_Scale", -70);
        advertise("00:11:22:33:44:02", "Polar H10 1A2B", -70);
        // Each advertisement records an add followed by an RSSI entry, so the second device's add
        // is the third entry.
        assertEquals("add NOHBT_Scale;H" + "00:11:22:33:44:01".hashCode() + ";I18;", BLENativeSide.calls.get(0));
        assertEquals("add NPolar H10 1A2B;H" + "00:11:22:33:44:02".hashCode() + ";I24;", BLENativeSide.calls.get(2));
    }

    private void adapterState(int state) {
        // After the broadcast, idling the main looper lets the receiver run before the log is
        // checked.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CaldavoBLEMgr")) {
            if (item.msg.startsWith(text)) return true;
        }
        return false;
    }

    @Test
    public void adapterOnReachesManagerAndNothingScansWithoutAdapter() {
        // The turning-on state is not reported, and only the on state is logged as received.
        adapterState(BluetoothAdapter.STATE_TURNING_ON);
        assertFalse(logged("Received"));
        adapterState(BluetoothAdapter.STATE_ON);
        assertTrue(logged("Received BTADAPTER_ON"));

        shadowOf(adapter).setEnabled(false);
        manager.StartDiscovery();
        // With the adapter off, StartDiscovery registers no scan.
        assertTrue(scans().isEmpty());
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        adapter.setName("Lab phone");
        // With multiple advertisement supported, the sync advert succeeds and leaves the adapter's
        // name unchanged afterwards.
        assertTrue(manager.DoSyncAdvert("Sync"));
        assertEquals("Lab phone", adapter.getName());
        manager.detach();
        // After detach, both the advert and discovery refuse to start.
        assertFalse(manager.DoSyncAdvert("Sync"));
        manager.StartDiscovery();
        assertTrue(scans().isEmpty());
    }
}
