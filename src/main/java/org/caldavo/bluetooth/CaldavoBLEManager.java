/*
 * Finds Bluetooth LE devices by scanning, keeps a set of the devices it recognises, and sends a
 * short name-based advertisement. attach registers with the Bluetooth event listener and picks one
 * of two scan wrappers by platform level; detach takes them down again. Both wrappers write the
 * outer mState and pass every scan result to ProcessScanRecord, which uses the scan parser to read
 * the name and TX power. That method drops a record whose name-derived ID disagrees with the
 * MAC-derived one, refreshes a device already known by address, or adds a new one. A scan that is
 * wanted but cannot run yet is held as SCANREQUESTED; attach or an adapter-on event resumes it.
 */
package org.caldavo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.caldavo.android.AndroidPermissionsManager;
import org.caldavo.android.AndroidVersionHelper;

public class CaldavoBLEManager implements CaldavoBTListenerReceiver {

	private static final String TAG = "CaldavoBLEMgr";
	private static final String TAG_RSSI = "CaldavoBLERSSI";

	/**
	 * SCANREQUESTED means a scan is wanted but cannot run now, either because no scanner was
	 * available or because detach stopped a running one.
	 */
	public enum BLEManagerState {BLE_STATE_SCANNING, BLE_STATE_SCANREQUESTED, BLE_STATE_STOPPED }

	/**
	 * attach must succeed before StartScan is useful; each implementation sets the outer mState
	 * itself.
	 */
	private interface APIWrapper{
		boolean attach();
		void detach();
		void StartScan();
		void StopScan();
		boolean DoSyncAdvert(String name);
	}

	/**
	 * Uses the adapter's own LE scan calls, so attach always succeeds and there is no scanner
	 * object to lose; advertising is not supported here.
	 */
	private class Api18Wrapper implements APIWrapper{

		/**
		 * This callback gets the raw record bytes directly, so no ScanRecord unwrapping is needed
		 * as in the API 21 path.
		 */
		private BluetoothAdapter.LeScanCallback mLeScanCallback =
				new BluetoothAdapter.LeScanCallback() {
					@Override
					public void onLeScan(final BluetoothDevice device, int rssi,
										 byte[] scanRecord) {
						ProcessScanRecord(device,scanRecord,rssi);
					}
				};

		private Api18Wrapper(){
			Log.d(TAG,"BLE: using API 18 wrapper");
		}

		@Override
		public boolean attach() {
			return true;
		}

		@Override
		public void detach() {
		}

		@Override
		public void StartScan() {
			boolean ret = mAdapter.startLeScan(mLeScanCallback );
			mState = BLEManagerState.BLE_STATE_SCANNING;
			Log.d(TAG, "Start BLE Discovery (API 18)" + ret);
		}

		@Override
		public void StopScan() {
			mAdapter.stopLeScan(mLeScanCallback );
			mState = BLEManagerState.BLE_STATE_STOPPED;
			Log.d(TAG, "Stop BLE Discovery (API 18)");
		}

		@Override
		public boolean DoSyncAdvert(String name) {
			Log.d(TAG, "DoSyncAdvert not implemented (API18)");
			return false;
		}

	}

	/**
	 * Holds a BluetoothLeScanner that is fetched in attach and cleared in detach; StartScan
	 * depends on it being present.
	 */
	private class Api21Wrapper implements APIWrapper{

		private BluetoothLeScanner mLeScanner;

		private Api21Wrapper(){
			Log.i(TAG,"BLE: Using API 21 wrapper");
		}

		/**
		 * The same callback instance must be given to stopScan, or the scan started with it keeps
		 * running.
		 */
		private ScanCallback mLeScanCallback21 = new ScanCallback() {

			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				final BluetoothDevice device = result.getDevice();
				final ScanRecord sr = result.getScanRecord();
				// Results without a scan record are dropped, because ProcessScanRecord needs the
				// raw bytes.
				if(sr != null) {
					byte[] scanRecord = sr.getBytes();
					int rssi = result.getRssi();
					ProcessScanRecord(device, scanRecord, rssi);
				}
			}

			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				Log.i(TAG,"Ble Batch Scan Results are available, but I'm not doing anything about it...");
			}

			@Override
			public void onScanFailed(int errorCode) {
				String msg = "onScanFailed with error ";
				switch(errorCode){
					case SCAN_FAILED_ALREADY_STARTED:
						msg += "Scan failed: already started.\n"; break;
					case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
						msg += "Scan failed: app registration failed.\n"; break;
					case SCAN_FAILED_INTERNAL_ERROR:
						msg += "Scan failed: internal error.\n"; break;
					case SCAN_FAILED_FEATURE_UNSUPPORTED:
						msg += "Scan failed: feature unsupported.\n"; break;
					default:
						msg += "unknown error";
				}
				Log.w(TAG,msg);
			}

		};

		@Override
		public boolean attach() {
			// The platform returns null here when Bluetooth is turned off, so attach fails and the
			// manager stays unattached.
			mLeScanner = mAdapter.getBluetoothLeScanner();
			if (mLeScanner == null) {
				Log.d(TAG, "Api21Wrapper: Bluetooth Le Scanner not found");
				return false;
			}
			return true;
		}

		@Override
		public void detach() {
			Log.d(TAG,"BLE: detach API 21 wrapper");
			mLeScanner = null;
		}

		@Override
		public void StartScan() {
			// Without a scanner the request is only recorded; attach or BTADAPTER_ON starts it
			// later.
			if (mLeScanner == null){
				mState = BLEManagerState.BLE_STATE_SCANREQUESTED;
			}else {
				// The filter list is empty, so every advertiser is reported and all filtering
				// happens in ProcessScanRecord.
				List<ScanFilter> filters = new ArrayList<ScanFilter>();

				ScanSettings settings = new ScanSettings.Builder()
						.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
						.build();
				try {
					mLeScanner.startScan(filters, settings, mLeScanCallback21);
				}catch(IllegalArgumentException e){
					Log.d(TAG,"Illegal Argument Exception attempting to start BluetoothLeScanner (API21)");
				}
				mState = BLEManagerState.BLE_STATE_SCANNING;
				Log.d(TAG, "StartDiscovery using BluetoothLeScanner (API 21)");
			}
		}

		@Override
		public void StopScan() {
			// The state is cleared before the null check, so a pending request is also cancelled
			// when no scanner exists.
			mState = BLEManagerState.BLE_STATE_STOPPED;
			if(mLeScanner != null) {
				mLeScanner.stopScan(mLeScanCallback21);
				Log.d(TAG, "StopDiscovery using BluetoothLeScanner (API21)");
			}
		}

		@Override
		public boolean DoSyncAdvert(String name) {

			// Null when the hardware cannot advertise or Bluetooth is off.
			BluetoothLeAdvertiser advertiser = mAdapter.getBluetoothLeAdvertiser();

			if(advertiser == null){
				Log.d(TAG,"DoSyncAdvert could not find advertiser (API21)");
				return false;
			}

			AdvertiseSettings adv_settings = new AdvertiseSettings.Builder()
					.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
					.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
					.setConnectable(false)
					.build();
			// Android refuses a null callback, and stops the advertisement started with the same one.
			AdvertiseCallback advertiseCallback = new AdvertiseCallback() {};
			// The adapter's own name is put back once the advert is done.
			String originalName = mAdapter.getName();

			// Sends eight short adverts and renames the adapter for each one, because the advert
			// carries only the device name. For the name "AB" the names are "AB0" to "AB7". Each
			// is kept up for about 400 ms, so the calling thread blocks for roughly 3.2 s.
			for(int i=0;i<8;i++) {

				String advertName = name + i;
				mAdapter.setName(advertName);

				AdvertiseData adv_data = new AdvertiseData.Builder()
						.setIncludeDeviceName(true)
						.build();

				advertiser.startAdvertising(adv_settings, adv_data, advertiseCallback);

				// An interrupt only cuts that one pause short; the loop still runs all eight
				// rounds.
				try{Thread.sleep(400);}catch(InterruptedException e){}
				advertiser.stopAdvertising(advertiseCallback);
			}
			mAdapter.setName(originalName);

			return true;
		}
	}

	  /////////////////////////////////
	 //   Instance Data Members    //
	/////////////////////////////////

	private APIWrapper mApiWrapper = null;
	/**
	 * Shared with both wrappers, which set it from StartScan and StopScan.
	 */
	private BLEManagerState mState = BLEManagerState.BLE_STATE_STOPPED;

	/**
	 * Set only by onRequestPermissionsResult; on API 23 and above, DENIED makes StartDiscovery
	 * return before any permission check.
	 */
	private AndroidPermissionsManager.PermissionRequestState mPermissionRequestState =
			 AndroidPermissionsManager.PermissionRequestState.NONE;


	private BluetoothAdapter mAdapter;


	/**
	 * Lookups in this file go by device address, one element at a time; a device is added only
	 * when no entry has its address.
	 */
	private HashSet<CaldavoBLEDevice> mDevices = new HashSet<CaldavoBLEDevice>();
	/**
	 * True only after an adapter was found and the wrapper's attach succeeded.
	 */
	private boolean mAttached;
	/**
	 * Kept so that StartDiscovery can attach again, and passed to each new device.
	 */
	private Context mContext;

	/////////////////////////////
   //   Static Members      //
  /////////////////////////////

	public static  CaldavoBLEManager sInstance; //Singleton

	
	///////////////////////
   //   Public Methods  //
  ///////////////////////

	public void attach(Context context){
		// A second attach call does nothing until detach has run.
		if(mAttached){ return;}

		mContext = context;


		// Registered before the adapter checks, so BTADAPTER_ON still reaches this manager when
		// attach fails here.
		CaldavoBTListener.GetInstance().addListener(this);

		// Below API 18 no wrapper is made and mAttached stays false.
		if (AndroidVersionHelper.isApi18Available()) {
			mAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mAdapter == null) {
				Log.d(TAG, "attach: No adapter found");
				return;
			}
			// The value set here is immediately replaced by the wrapper's attach result.
			mAttached = true;

			if (AndroidVersionHelper.isApi21Available()) {
				mApiWrapper = new Api21Wrapper();

			} else {
				mApiWrapper = new Api18Wrapper();
			}
			mAttached = mApiWrapper.attach();
		}
		Log.d(TAG,"attach: succeeded ="+mAttached);

		// A requested scan resumes here: one that detach stopped, or one waiting for the adapter.
		if (mAttached && mState == BLEManagerState.BLE_STATE_SCANREQUESTED) {
			StartDiscovery();
		}


	}
	
	/**
	 * A scan that is running is stopped while its wrapper still exists, then marked as requested
	 * so the next attach restarts it.
	 */
	public void detach(){

		// A running scan is stopped while its wrapper is still here, and requested again for attach.
		if (mApiWrapper != null && mState == BLEManagerState.BLE_STATE_SCANNING) {
			mApiWrapper.StopScan();
			mState = BLEManagerState.BLE_STATE_SCANREQUESTED;
		}
		// mAdapter is cleared as well, so StartDiscovery returns at its first check until attach
		// runs again.
		mAttached = false;
		mContext = null;
		mAdapter = null;
		CaldavoBTListener.GetInstance().removeListener(this);
		if(mApiWrapper != null) {
			mApiWrapper.detach();
			mApiWrapper = null;
		}

	}

	public static CaldavoBLEManager GetInstance() {

		if (CaldavoBLEManager.sInstance == null) {
			CaldavoBLEManager.sInstance = new CaldavoBLEManager();
		}
		return CaldavoBLEManager.sInstance;
	}

	/**
	 * Only records the answer; it does not start a scan by itself.
	 */
	public void onRequestPermissionsResult(boolean granted){
		if (granted){
			mPermissionRequestState = AndroidPermissionsManager.PermissionRequestState.ALLOWED;
		}else{
			mPermissionRequestState = AndroidPermissionsManager.PermissionRequestState.DENIED;
		}
	}
	
	/**
	 * Checks run in order: adapter present, adapter enabled, attached (trying attach with the
	 * stored context), permissions on API 23 and above, then a wrapper. Any failed check returns
	 * without changing mState.
	 */
	public void StartDiscovery() {


		if (mAdapter == null) {

			Log.d(TAG, "StartDiscovery: No Bluetooth LE adapter found");
			return;
		}
		if(!mAdapter.isEnabled()){
			Log.d(TAG, "StartDiscovery: Bluetooth adapter is not enabled");
			return;
		}
		
		if(!mAttached){
			if(mContext != null) {
				attach(mContext);
				Log.d(TAG,"StartDiscovery attempt to attach: "+mAttached);
				if(!mAttached) {return;}
			}
		}

		if (AndroidVersionHelper.isApi23Available()) {
			//check permissions
			if (mPermissionRequestState == AndroidPermissionsManager.PermissionRequestState.DENIED) {
				Log.w(TAG,"Permissions have been denied");
				return;
			}
			// When the permission check fails, discovery returns quietly and mState keeps whatever
			// value it had.
			if (!AndroidPermissionsManager.GetInstance().CheckPermitBLE()) {return;}

			Log.v(TAG,"Permissions have been granted");
		}

		if (mApiWrapper != null) {
			mApiWrapper.StartScan();
		}else{
			Log.d(TAG, "StartDiscovery: Android Version too old, not started");
		}

	}
	
	/**
	 * The state is cleared before the adapter check, so a request made while detached is also
	 * cancelled.
	 */
	public void StopDiscovery(){

		// Also cancels a scan requested while detached or while the adapter was off.
		mState = BLEManagerState.BLE_STATE_STOPPED;
		if (mAdapter == null) {
			Log.d(TAG, "StopDiscovery: No Bluetooth adapter found");
			return;
		}

		if (mApiWrapper != null) {
			mApiWrapper.StopScan();
		}
	}

	/**
	 * Only the API 21 wrapper sends an advert; the API 18 wrapper always returns false.
	 */
	public boolean DoSyncAdvert(String name){

		Log.d(TAG,"DoSyncAdvert: name = "+name);


		if (mAdapter == null) {
			Log.d(TAG, "DoSyncAdvert: No Bluetooth adapter found");
			return false;
		}

		if (mApiWrapper != null) {
			return mApiWrapper.DoSyncAdvert(name);
		}

		Log.d(TAG,"DoSyncAdvert: No API wrapper found");
		return false;
	}

	/**
	 * uniqueID is matched against the hashCode of the platform device, not against the parser's
	 * IDs.
	 */
	public void DeleteDevice(int uniqueID){

		for (CaldavoBLEDevice pdev : mDevices) {
			int tmpID = pdev.GetDevice().hashCode();
			if (pdev != null && tmpID == uniqueID) {
				Log.i(TAG, "    Delete Device: removing expired device "+ pdev.GetDeviceName()+" from Java side, unique ID is "+Integer.toString(uniqueID));
				mDevices.remove(pdev);
				// Leaving the loop right after remove is required: stepping the HashSet iterator
				// again after a removal would throw ConcurrentModificationException.
				break;
			}
		}

	}

	/**
	 * Identifies this receiver to the Bluetooth listener.
	 */
	@Override
	public String getName() {
		return "CaldavoBLEMgr";
	}

	@Override
	public void onBTEvent(CaldavoBTListener.CaldavoBTEventID caldavoBTEventID, Context context, Intent intent) {

		switch (caldavoBTEventID){
			// When not yet attached, attach already resumes a requested scan, so StartDiscovery is
			// called directly only when attach has nothing to do.
			case BTADAPTER_ON:
				// attach already resumes a requested scan.
				if(!mAttached) {
					attach(context);
				} else if(mState == BLEManagerState.BLE_STATE_SCANREQUESTED){
					StartDiscovery();
				}
				Log.i(TAG,"Received BTADAPTER_ON");
				break;
			// Adapter-off only logs; mState and the device set stay as they are.
			case BTADAPTER_OFF:
				Log.i(TAG,"Received BTADAPTER_OFF");
				break;
			case BTDEVICE_CONNECT: {
				BluetoothDevice btDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				CaldavoBLEDevice pdev = FindDevice(btDev);
				if (pdev == null) {return;}
				Log.i(TAG, "Received BTDEVICE_CONNECT for " + pdev.GetDeviceName()+ " " +pdev.GetDeviceAddress());
			}break;
			case BTDEVICE_DISCONNECT: {
				Log.i(TAG, "Received BTDEVICE_DISCONNECT");
				BluetoothDevice btDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				CaldavoBLEDevice pdev = FindDevice(btDev);
				if (pdev == null) {return;}
				// A disconnect for a device still marked connected is only logged; no other action
				// is taken.
				int connectState = pdev.GetConnectionState();
				if(connectState !=  BluetoothProfile.STATE_DISCONNECTED &&
						connectState !=  BluetoothProfile.STATE_DISCONNECTING) {
					Log.i(TAG, "BTDEVICE_DISCONNECT while connected, firing error");
				}else{
					Log.i(TAG, "BTDEVICE_DISCONNECT while disconnected, no action taken");
				}


			}break;
			default:
				Log.w(TAG,"Received unknown BT event");
				break;
		}

	}

	////////////////////////
   //   Private Methods  //
  ////////////////////////

	private boolean ProcessScanRecord(BluetoothDevice device, byte[] scanRecord, int rssi) {
		// Returns true only when a new Caldavo-named device is added; updates and Ohaus or Polar
		// additions return false.
		String btAddr = device.getAddress();
		CaldavoBLEScanParser sp = CaldavoBLEScanParser.GetInstance();

		ArrayList<CaldavoBLEScanParser.SRElement> array = sp.ParseScanRecords( scanRecord);
		String name = sp.ParseListForName(array);
		int txPower = sp.ParseListForTxPower(array);
		int idFromMAC = sp.ExtractUniqueIDFromMacAddr(device.getAddress());
		int idFromName = sp.ExtractUniqueIDFromDevName(name);

		// Records with no local name are ignored.
		if(name == null || name.isEmpty()) {return false;}

		// A name that carries an ID must agree with the MAC address. For example, MAC
		// "00:11:22:33:44:55" gives 359829, so only a name containing "359-829" passes. A name
		// without an ID gives -1 and is not checked.
		if(idFromName != -1 && idFromMAC != idFromName){
			return false;
		}


		// A known address updates that device's flags, subtype and RSSI and never adds a second
		// entry.
		for (CaldavoBLEDevice pdev : mDevices) {
			if (pdev.GetDeviceAddress().equals(btAddr)) {
				boolean hasLogged = sp.GetHasLoggedData(name);
				boolean isLogging = sp.GetIsLogging(name);
				int iSubType = sp.GetIfaceSubType(name);
				pdev.SetHasLoggedData(hasLogged);
				Log.v(TAG_RSSI, String.format("%s RSSI: %02d, TxPower: %02d", name, rssi, txPower));
				pdev.UpdateDeviceFlags(hasLogged, isLogging,iSubType);
				pdev.UpdateRSSI(rssi, txPower);
				return false;
			}
		}

		// Caldavo devices are stored under the name up to '>', with the logged-data flag taken
		// from the character after it.
		if(sp.IsCaldavoName(name)) {

			int ifaceID = sp.GetCaldavoIfaceID(name);
			String caldavoName = sp.GetCaldavoName(name);
			boolean hasLogged = sp.GetHasLoggedData(name);

			Log.d(TAG, "Found device: name=" + caldavoName + ", addr=" + btAddr + " ifID = " + Integer.toString(ifaceID) + ", hasLoggedData: " + hasLogged);

			CaldavoBLEDevice pdev = new CaldavoBLEDevice(mContext, device, ifaceID, mAdapter, caldavoName);
			pdev.SetHasLoggedData(hasLogged);

			mDevices.add(pdev);
			pdev.UpdateRSSI(rssi, txPower);
			return true;
		}else
		if(sp.IsOhausName(name)) {
			// Ohaus devices get interface ID 18 and keep their full name; the logged-data flag is
			// not set.
			int ifaceID = sp.GetCaldavoIfaceID(name);
			CaldavoBLEDevice pdev = new CaldavoBLEDevice(mContext, device, ifaceID, mAdapter, name);
			mDevices.add(pdev);
			pdev.UpdateRSSI(rssi, txPower);
		}else
		if(sp.IsPolarName(name)) {
			// Polar devices get interface ID 24 and keep their full name.
			int ifaceID = sp.GetCaldavoIfaceID(name);
			CaldavoBLEDevice pdev = new CaldavoBLEDevice(mContext, device, ifaceID, mAdapter, name);

			mDevices.add(pdev);
			pdev.UpdateRSSI(rssi, txPower);
		}

		return false;
	}

	/**
	 * Returns null for a null device or an empty address; otherwise it returns the first stored
	 * device with the same address.
	 */
	private CaldavoBLEDevice FindDevice(BluetoothDevice btDev) {
		if(btDev == null) {return null;}
		String addr = btDev.getAddress();
		if(addr.isEmpty()){return null;}

		for (CaldavoBLEDevice dev : mDevices) {

			if (dev.GetDeviceAddress().equals(addr))
				return dev;
		}
		return null;
	}



}
