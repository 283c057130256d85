/*
 * Drives the USB driver end to end under Robolectric, with three shadows in place of framework
 * behaviour. They derive device ids from the path, count permission prompts and can refuse an
 * open, and answer a probe request while recording bulk endpoints. Their counters are static, so
 * setUp resets them and the app singletons, then builds MGActivity before fetching the driver.
 * Tests add devices to the shadow manager, deliver permission, attach or detach broadcasts, and
 * check what the driver lists, transfers and closes.
 */
package org.caldavo.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.caldavo.MatchGraph.MGActivity;
import org.caldavo.MatchGraph.TestSingletons;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/** USB sensors through the driver as MGActivity attaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidUsbDriverTest.Device.class, AndroidUsbDriverTest.Manager.class, AndroidUsbDriverTest.Connection.class})
public class AndroidUsbDriverTest {

    /** Device ids come from a framework native method: bus * 1000 + device, from the name. */
    @Implements(UsbDevice.class)
    public static class Device {
        @Implementation
        protected static int native_get_device_id(String name) {
            // The last two path parts are the bus and device numbers, so "/dev/bus/usb/001/002"
            // gives 1 * 1000 + 2 = 1002.
            String[] parts = name.split("/");
            return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
        }
    }

    /** Counts the permission prompts that Android would show, and opens no device while busy. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        static int requests;
        static boolean busy;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) { requests++; }

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) { return busy ? null : super.openDevice(device); }
    }

    /** A device that answers the 0xED probe with probeResult and records the bulk endpoint used. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        static int probeResult;
        static UsbEndpoint endpoint;
        static int closed;

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            return request == 0xED ? probeResult : length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buffer, int length, int timeout) {
            // Recording the endpoint lets tests check that reads use the IN endpoint (0x81) and
            // writes the OUT endpoint (0x02).
            endpoint = ep;
            return length;
        }

        @Implementation
        protected void close() { closed++; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbEndpoint in = new UsbEndpoint(0x81, 2, 64, 0);
    private final UsbEndpoint out = new UsbEndpoint(0x02, 2, 64, 0);
    private AndroidUsbDriver driver;
    private ShadowUsbManager usb;

    @Before
    public void setUp() {
        TestSingletons.reset();
        Manager.requests = 0;
        Manager.busy = false;
        // With 2 the probe passes; the probe test sets -1 to make it fail.
        Connection.probeResult = 2;
        Connection.closed = 0;
        // The driver is fetched only after the activity is set up, since the activity attaches it.
        Robolectric.buildActivity(MGActivity.class).setup();
        driver = AndroidUsbDriver.getInstance();
        usb = Shadow.extract(app.getSystemService(Context.USB_SERVICE));
    }

    private static UsbDevice device(int vendor, int product, String name, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 0xff, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder(name, vendor, product, 0xff, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
    }

    private void broadcast(String action, UsbDevice device, boolean granted) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Idling the main looper runs the registered receivers before the caller asserts on their
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedDeviceIsOpenedAndListedOthersIgnored() {
        UsbDevice sensor = device(0x0945, 0x0001, "/dev/bus/usb/001/002", in, out);
        usb.addOrUpdateUsbDevice(sensor, false);
        usb.addOrUpdateUsbDevice(device(0x1234, 0x0001, "/dev/bus/usb/001/003", in, out), false);

        // Without permission the first call prompts for the 0x0945 device and lists nothing. The
        // repeated call and the other vendor's device add no prompt, so the count stays 1.
        assertEquals(0, driver.getDeviceList().length);
        assertEquals(0, driver.getDeviceList().length);
        assertEquals(1, Manager.requests);

        broadcast("com.android.example.USB_PERMISSION", sensor, true);
        assertArrayEquals(new int[] {1002}, driver.getDeviceList());
        byte[] data = new byte[12];
        assertEquals(1, driver.getDevices(data));
        // Twelve little-endian bytes per device: id 1002 = 0x03EA, vendor 0x0945, product 1.
        assertArrayEquals(new byte[] {(byte) 0xEA, 3, 0, 0, 0x45, 9, 0, 0, 1, 0, 0, 0}, data);
        assertEquals("/dev/bus/usb/001/002", driver.getDeviceName(1002));
        assertEquals(1, Manager.requests);
    }

    @Test
    public void openDeviceTransfersUntilDetached() {
        UsbDevice sensor = device(0x0945, 0x0001, "/dev/bus/usb/001/002", in, out);
        usb.addOrUpdateUsbDevice(sensor, true);
        // Permission is granted up front, but a failed open keeps the device out of the list until
        // a later call opens it.
        Manager.busy = true;
        assertEquals(0, driver.getDeviceList().length);
        Manager.busy = false;
        assertArrayEquals(new int[] {1002}, driver.getDeviceList());

        assertEquals(4, driver.vendorRequest(1002, true, 1, 0, 0, new byte[4]));
        // With true the 4 bytes the shadow transferred are reported, with false the result is 0,
        // and an unknown id gives -1.
        assertEquals(0, driver.vendorRequest(1002, false, 1, 0, 0, new byte[4]));
        assertEquals(-1, driver.vendorRequest(7, true, 1, 0, 0, new byte[4]));
        assertEquals(8, driver.bulkRead(1002, new byte[8], 100));
        assertSame(in, Connection.endpoint);
        assertEquals(8, driver.bulkWrite(1002, new byte[8], 100));
        assertSame(out, Connection.endpoint);

        usb.removeUsbDevice(sensor);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, sensor, false);
        // Detaching closes the connection once and forgets the device, so later requests on 1002
        // fail with -1.
        assertEquals(1, Connection.closed);
        assertEquals(-1, driver.vendorRequest(1002, true, 1, 0, 0, new byte[4]));
    }

    @Test
    public void deniedDeviceIsBlockedUntilUnplugged() {
        UsbDevice sensor = device(0x0945, 0x0001, "/dev/bus/usb/001/002", in, out);
        usb.addOrUpdateUsbDevice(sensor, false);
        driver.getDeviceList();
        broadcast("com.android.example.USB_PERMISSION", sensor, false);
        // After a denial the device stays unlisted and is not prompted again.
        assertEquals(0, driver.getDeviceList().length);
        assertEquals(1, Manager.requests);

        usb.removeUsbDevice(sensor);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, sensor, false);
        usb.addOrUpdateUsbDevice(sensor, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, sensor, false);
        // Unplugging and plugging back in clears the denial, so the attach broadcast brings a
        // second prompt.
        assertEquals(2, Manager.requests);
    }

    @Test
    public void probeAfterForegroundDropsInvalidDevice() {
        // This device has only an OUT endpoint, and writes still go through it.
        UsbDevice sensor = device(0x0945, 0x000f, "/dev/bus/usb/002/005", out);
        usb.addOrUpdateUsbDevice(sensor, true);
        driver.getDeviceList();
        assertEquals(8, driver.bulkWrite(2005, new byte[8], 100));
        assertSame(out, Connection.endpoint);

        Connection.probeResult = -1;
        // A failing probe leaves the listing unchanged; the device is dropped and its connection
        // closed once OnForeground runs.
        assertArrayEquals(new int[] {2005}, driver.getDeviceList());
        driver.OnForeground();
        assertEquals(0, driver.getDeviceList().length);
        assertEquals(1, Connection.closed);
    }

    @Test
    public void lxiFlagMakesActivityReportSparkLXi() {
        assertFalse(MGActivity.IsSparkLXi());
        // SetLXiFlag flips the activity-wide IsSparkLXi check, which is false right after setUp.
        driver.SetLXiFlag();
        assertTrue(MGActivity.IsSparkLXi());
    }
}
