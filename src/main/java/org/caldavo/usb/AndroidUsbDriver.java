/*
 * Keeps a single driver that finds attached USB devices with one vendor ID, opens and claims their
 * first interface, and serves control and bulk transfers by device ID. attach must run first,
 * since every scan returns early without a context. Scans run from getDeviceList, getDevices and
 * attach or detach broadcasts. When permission is missing, a request goes out and the receiver
 * opens the device once it is granted. The receiver and scans share the blocked-ID list, the one
 * pending device and two SparseArrays keyed by device ID that are always updated together.
 * OnForeground makes the next scan probe open connections and drop those that fail.
 */
package org.caldavo.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;


/**
 * Created lazily by getInstance and reused after that, so all callers share the same connection
 * tables.
 */
public class AndroidUsbDriver
{

	public static final String SPARK_LXI_TIME_STAMP = "SparkLXiTimeStamp";
	public static final String SPARK_LXI_SETTINGS   = "Settings";
	public static final String SPARK_LXI_BUNDLE_FLAG= "SparkLXI";
	
	/**
	 * The two constants differ only in the 0x80 bit, which picks the device-to-host direction;
	 * vendorRequest chooses one by its in flag.
	 */
	private static final int USB_REQUEST_TYPE_OUT = 0x42;
	private static final int USB_REQUEST_TYPE_IN  = 0xc2;

	private static final int USB_VENDOR_ID_CALDAVO                = 0x0945;

	private static final String TAG = "AndroidUsbDriver";

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	private static AndroidUsbDriver sInstance;

	private UsbManager mUsbManager;
	private PendingIntent mPermissionIntent;

	/**
	 * Set by OnForeground and cleared at the end of every scan, so only the first scan after it
	 * probes the open connections.
	 */
	private boolean mCheckValidity = false;
	private Context mContext = null;

	public static AndroidUsbDriver getInstance() {
		if (sInstance == null) sInstance = new AndroidUsbDriver();
		return sInstance;
	}

	private AndroidUsbDriver() {
	}

	public void destroy() {
	}

	/**
	 * Registered by attach and unregistered by detach, so no broadcast reaches it while detached.
	 */
	private BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Cleared before the grant is checked, so a refusal also frees
				// requestDevicePermission to issue the next request.
				mConnectingDevice = null;
				synchronized (AndroidUsbDriver.this) {
					 UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					 if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						 Log.i(TAG, "permission granted for device " + device);
						 // Only interface 0 is claimed, matching the scan path and the bulk
						 // endpoints used later.
						 UsbInterface usbInterface = device.getInterface(0);
						 UsbDeviceConnection connection = mUsbManager.openDevice(device);
						 
						 if (connection == null) {
							 Log.w(TAG, "failed to open connection to device " + device);
						}
						else if (!connection.claimInterface(usbInterface, true)) {
							Log.w(TAG, "unable to claim interface for device " + device);
						}
						else {
							// Both tables get an entry or neither does; bulkRead and bulkWrite
							// return -1 unless both hold the ID.
							mConnectedDevices.put(device.getDeviceId(), device);
							mConnections.put(device.getDeviceId(), connection);
						}
					}
					else {
						Log.w(TAG, "permission denied for device " + device);
						// A blocked ID is skipped by scans until a scan no longer sees that device
						// attached.
						mBlockedDevices.add(Integer.valueOf(device.getDeviceId()));
					}
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            	UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            	if (device != null) {
					// Attach and detach both do a full rescan, not just handling the one device
					// named in the intent.
					findConnectedDevices();
				}
			}
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            	UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null) {
					findConnectedDevices();
				}
			}
			else {
				Log.i(TAG, "Android USB driver received unhandled intent" + action);
			}
		}
	};

	/**
	 * At most one permission request is outstanding; scans skip this device until the receiver
	 * clears it.
	 */
	private UsbDevice mConnectingDevice;
	private ArrayList<Integer> mBlockedDevices = new ArrayList<Integer>();
	private SparseArray<UsbDevice> mConnectedDevices = new SparseArray<UsbDevice>();
	private SparseArray<UsbDeviceConnection> mConnections = new SparseArray<UsbDeviceConnection>();

	/**
	 * Rescans the attached CALDAVO-vendor devices and reconciles them with open connections: forgets
	 * blocked devices that are gone, closes connections to vanished devices, and opens new ones.
	 * Does nothing before attach or after detach.
	 */
	private synchronized void findConnectedDevices() {
		if (mContext == null)
			return;
		ArrayList<Integer> connectedDeviceIDs = new ArrayList<Integer>();
		ArrayList<UsbDevice> devicesToOpen = new ArrayList<UsbDevice>();
		HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();
		for (Iterator<UsbDevice> deviceIterator = devices.values().iterator(); deviceIterator.hasNext();) {
			UsbDevice device = deviceIterator.next();
			int deviceID = device.getDeviceId();
			if (device.getVendorId() != USB_VENDOR_ID_CALDAVO) continue;
			// For the two listed product IDs with an open connection, a 2-byte IN vendor request
			// is sent. For example, if device 1002 returns -1, it is left out of
			// connectedDeviceIDs, so its connection is closed below. It is not reopened in this
			// scan, but the next scan reopens it.
			if (mCheckValidity) {
				boolean badDevice = false;
				for (int i=0; !badDevice && i<mConnections.size(); i++) {
					if ((device.getProductId() == 0x000f)||(device.getProductId() == 0x0010))
					{
						if (deviceID == mConnections.keyAt(i)) 
					{
						byte b[] = new byte[2];
						if (vendorRequest(mConnections.keyAt(i), true, 0xED, 0, 0, b) < 0) badDevice = true;
						Log.w(TAG, "Check device validity for " + device + ", invalid=" + badDevice);
					}
				}
			}
				
				if (badDevice) continue;
			}
			// Note what's attached
			connectedDeviceIDs.add(Integer.valueOf(deviceID));
			// The int is autoboxed, so contains compares by value against the stored Integer IDs.
			if(mBlockedDevices.contains(deviceID)||(mConnectedDevices.get(deviceID) != null)) continue;
			if ((mConnectingDevice != null) && (mConnectingDevice.getDeviceId() == deviceID)) continue;
			
			devicesToOpen.add(device);
		}
		// Forget disconnected blocked devices
		ArrayList<Integer> devicesToForget = new ArrayList<Integer>();
		// IDs are collected first and removed in a second loop so the list is not changed while
		// being iterated.
		for (int deviceID: mBlockedDevices) if (!connectedDeviceIDs.contains(deviceID)) devicesToForget.add(deviceID);
		for (int deviceID: devicesToForget) {
			try {
				// Integer.valueOf selects remove(Object); a bare int would remove by index
				// instead.
				mBlockedDevices.remove(Integer.valueOf(deviceID));
			}
			catch (IndexOutOfBoundsException e) {
				Log.w(TAG, "Unable to forget blocked device at index " + deviceID);
			}
		}
		// Disconnect devices that have gone
		devicesToForget.clear();
		// Connections whose ID was not seen in this scan are closed, and their entries are removed
		// from both tables after the loop.
		for (int i=mConnections.size()-1; i>=0; i--) {
			int deviceID = mConnections.keyAt(i);
			UsbDeviceConnection connection = mConnections.valueAt(i);
			if (!connectedDeviceIDs.contains(deviceID)) {
				connection.close();
				devicesToForget.add(deviceID);
			}
		}
		for (int deviceID: devicesToForget) {
			mConnectedDevices.remove(deviceID);
			mConnections.remove(deviceID);
		}
		// Connect new devices
		for (UsbDevice device: devicesToOpen) {
			// Only one permission request can be pending, so the loop stops; remaining devices are
			// opened by a later scan or by the receiver.
			if (!mUsbManager.hasPermission(device)) {
				Log.w(TAG, "UsbDevice.openDevice() failed");
				requestDevicePermission(device);
				break;
			}
			UsbDeviceConnection connection = mUsbManager.openDevice(device);
			// openDevice returns null when the device is busy or already gone; a later scan retries.
			if (connection == null) {
				Log.w(TAG, "UsbManager.openDevice() failed");
				continue;
			}
			// A connection that cannot claim the interface is closed so it does not stay open
			// untracked. A permission request follows and the loop stops.
			if (!connection.claimInterface(device.getInterface(0), true)) {
				connection.close();
				Log.w(TAG, "UsbDeviceConnection.claimInterface() failed");
				requestDevicePermission(device);
				break;
			}
			mConnectedDevices.put(device.getDeviceId(), device);
			mConnections.put(device.getDeviceId(), connection);
		}
		mCheckValidity = false;
	}

	/**
	 * When a request is already pending, the new device is not queued; it is picked up again by
	 * the next scan.
	 */
	private void requestDevicePermission(UsbDevice device) {
		if (mConnectingDevice == null) {
			mConnectingDevice = device;
			mUsbManager.requestPermission(device, mPermissionIntent);
		}
		else {
			Log.w(TAG, "permission request already in progress");
		}
	}

	/**
	 * Must be called before any scan; the receiver listens for the permission action and for
	 * attach and detach broadcasts, which rescan.
	 */
	public void attach(Context context) {
		mContext = context;
		mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
		// The broadcast carries ACTION_USB_PERMISSION, which the receiver's filter matches.
		mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mContext.registerReceiver(mPermissionReceiver, filter);
	}

	/**
	 * Nulling the context makes any later scan return at once; the tables and open connections are
	 * left as they were.
	 */
	public void detach() {
		mUsbManager = null;
		mContext.unregisterReceiver(mPermissionReceiver);
		mContext = null;
	}

	/**
	 * The IDs come back in SparseArray key order, which is ascending.
	 */
	public int[] getDeviceList() {
		findConnectedDevices();
		int deviceList[] = new int[mConnectedDevices.size()];
		int numDevices = mConnectedDevices.size();
		for (int i=0; i<numDevices; i++) deviceList[i] = mConnectedDevices.keyAt(i);
		return deviceList;
	}

	/**
	 * get returns null for an unknown ID, so these getters need an ID from the latest device list.
	 */
	public String getDeviceName(int deviceID) {
		return mConnectedDevices.get(deviceID).getDeviceName();
	}
	
	public int getVendorId(int deviceID) {
		return mConnectedDevices.get(deviceID).getVendorId();
	}
	
	public int getProductId(int deviceID) {
		return mConnectedDevices.get(deviceID).getProductId();
	}
	
	public boolean connect(int deviceID){
		return true;
	}

	public boolean disconnect(int deviceID){
		return true;
	}
	
	public boolean reset(int deviceID) {
		disconnect(deviceID);
		connect(deviceID);
		return true;
	}
	
	/**
	 * Writes 12 bytes per device, each a little-endian ID, vendor ID and product ID. For example,
	 * two devices need 24 bytes; a shorter array makes putInt throw.
	 */
	public int getDevices(byte[] deviceData) {
		findConnectedDevices();
		ByteBuffer byteBuffer = ByteBuffer.wrap(deviceData);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		int numDevices = mConnectedDevices.size();
		for (int i=0; i<numDevices; i++) {
			UsbDevice device = mConnectedDevices.valueAt(i);
			byteBuffer.putInt(device.getDeviceId());
			byteBuffer.putInt(device.getVendorId());
			byteBuffer.putInt(device.getProductId());
		}
		return numDevices;
	}

	/**
	 * Returns -1 when the ID has no connection and uses a 5000 ms timeout. For OUT transfers the
	 * result is clamped to at most 0, so writing 4 bytes returns 0 rather than 4, while a failure
	 * stays negative.
	 */
	public int vendorRequest(int deviceID, boolean in, int request, int value, int index, byte[] bytes) {
		UsbDeviceConnection connection = mConnections.get(deviceID);
		if (connection == null) return -1;
		int result = connection.controlTransfer(in ? (USB_REQUEST_TYPE_IN) : (USB_REQUEST_TYPE_OUT), request, value, index, bytes, bytes.length, 5000);
		if (!in) result = Math.min(result, 0);
		return result;
	}
	
	private int ts() { return (int)SystemClock.uptimeMillis() % 100000; };

	/**
	 * Reads from endpoint 0 of interface 0 and returns bulkTransfer's result: the byte count, or a
	 * negative value on failure or timeout.
	 */
	public int bulkRead(int deviceID, byte[] bytes, int timeoutMilliseconds) {
		UsbDevice device = mConnectedDevices.get(deviceID);
		UsbDeviceConnection connection = mConnections.get(deviceID);
		if (device == null || connection == null) return -1;
		UsbInterface usbInterface = device.getInterface(0);
		UsbEndpoint inputEndpoint = usbInterface.getEndpoint(0);
		int result = connection.bulkTransfer(inputEndpoint, bytes, bytes.length, timeoutMilliseconds);
		return result;
	}

	/**
	 * Uses endpoint 1 when there are at least two endpoints, falls back to endpoint 0 when there
	 * is exactly one, and returns -1 when there are none.
	 */
	public int bulkWrite(int deviceID, byte[] bytes, int timeoutMilliseconds) {
		UsbDevice device = mConnectedDevices.get(deviceID);
		UsbDeviceConnection connection = mConnections.get(deviceID);
		if (device == null || connection == null)
			return -1;
		UsbInterface usbInterface = device.getInterface(0);
		UsbEndpoint outputEndpoint;
		if (usbInterface.getEndpointCount() >= 2) {
			outputEndpoint = usbInterface.getEndpoint(1);
		}
		else {
			if (usbInterface.getEndpointCount()==1){
				outputEndpoint = usbInterface.getEndpoint(0);
			}
			else{
				return -1;
			}
		}
		int result = connection.bulkTransfer(outputEndpoint, bytes, bytes.length, timeoutMilliseconds);
		return result;
	}
	
	/**
	 * commit writes the flag synchronously; nothing is written while detached.
	 */
	public void SetLXiFlag() {
		if (mContext != null) {
			SharedPreferences prefs = mContext.getSharedPreferences(SPARK_LXI_SETTINGS, Context.MODE_PRIVATE);
			Editor edit = prefs.edit();
			edit.putBoolean(SPARK_LXI_BUNDLE_FLAG, true);
			edit.commit();
		}
	}
	
	/**
	 * Only sets the flag; the probe runs on the next scan, from a device query or a USB broadcast.
	 */
	public void OnForeground() {
		mCheckValidity = true;
	}
}
