package org.caldavo.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

//NOTE THIS IS NOT BLE-SPECIFIC , CAN BE USED FOR OTHER PERMISSIONS REQUESTS




public class AndroidPermissionsManager {

    private    static final String TAG = "AndroidPermissionsManager";

	/**
	 * Raw platform permission names, passed straight to checkSelfPermission and
	 * requestPermissions.
	 */
	private static final String STR_PERMISSION_ACCOUNTS = "android.permission.GET_ACCOUNTS";
	private static final String STR_PERMISSION_AUDIO = "android.permission.RECORD_AUDIO";
	private static final String STR_PERMISSION_CAMERA = "android.permission.CAMERA";
	private static final String STR_PERMISSION_READ_EXTERNAL = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String STR_PERMISSION_WRITE_EXTERNAL = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String STR_PERMISSION_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    // requested for BLE discovery
    private static final String STR_PERMISSION_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";

    /**
     * Request codes come back in onRequestPermissionsResult, so each must stay unique; the
     * activity and the pending queue both switch on them.
     */
    public static final int PERMISSION_REQUEST_ID_FINE_LOCATION = 6;
	public static final int PERMISSION_REQUEST_ID_EXTERNAL_STORAGE = 5;
	public static final int PERMISSION_REQUEST_ID_CAMERA = 4;
    public static final int PERMISSION_REQUEST_ID_BLE = 3;
    public static final int PERMISSION_REQUEST_ID_AUDIO = 2;
    public static final int PERMISSION_REQUEST_ID_ACCOUNTS = 1;

    public enum  PermissionRequestState
    {
        NONE,  //not pending
        PENDING, //in the middle of user prompting for permission
        ALLOWED,
        DENIED
    }

    public static final String PERMISSION_REQUEST_PENDING = "Permission Request Pending";
    public static final String PERMISSION_REQUEST_DENIED  = "Permission Request Denied";

    /**
     * Lazily created singleton; GetInstance has no locking, so it is meant for use from one
     * thread.
     */
    public static AndroidPermissionsManager sInstance  = null;
	/**
	 * Request code for a location-settings resolution, kept apart from the permission IDs above.
	 */
	public static final int REQUEST_LOCATION_SERVICES = 1234;


    private Activity mMainActivity = null;
    private PermissionRequestState mPermissionRequestState = PermissionRequestState.NONE;

    // request IDs that arrived while another permission prompt was pending;
    // they are retried once the pending prompt is resolved
    private ArrayList<Integer> mPendingRequestIDs = new ArrayList<Integer>();



	public static AndroidPermissionsManager GetInstance()
	{
		if (AndroidPermissionsManager.sInstance == null)
        {
            AndroidPermissionsManager.sInstance = new AndroidPermissionsManager();
        }

		return AndroidPermissionsManager.sInstance;
	}

	 public void Attach(Activity mainActivity) //jnicpp
	 {
            this.mMainActivity = mainActivity;
	 }

	 public void Detach() //jnicpp
	 {
		 this.mMainActivity = null; 
	 
	 }

	/**
	 * Returns true only if every listed permission is already granted. Otherwise it either queues
	 * requestID, when a prompt is already open, or opens a prompt, and returns false; the answer
	 * comes later through checkRequestPermissionsResult.
	 */
	private boolean CheckPermissions(String[] actualPermissionsList, int requestID) {

		if (this.mMainActivity == null)
		{
			Log.w(TAG, "is Not attached, exiting");
			return false;
		}

       // Below API 23 permissions are granted at install time, so the check passes with no prompt.
       if (!AndroidVersionHelper.isApi23Available())
       {
           // below API 23 permissions are granted at install time
           return true;
       }

       if (actualPermissionsList.length == 0 )
        {
            Log.w(TAG, "called with 0 length Array!");
            return false;
        }


        // do a deep ccheck of all the specified permissions, they all have
        // to be in cleared mode.
        boolean allPermissionsGranted = true;

        for (int i = 0 ; i < actualPermissionsList.length; i++)
        {
            if (ContextCompat.checkSelfPermission(this.mMainActivity,actualPermissionsList[i]) != PackageManager.PERMISSION_GRANTED)
            {

                allPermissionsGranted = false;
                break;
            }
        }


		if (allPermissionsGranted)
		{
			return true;
		}
		else
		{

            // Only one system prompt may be open at a time. A second request is queued by ID and
            // replayed after the first is answered; the same ID may be queued twice.
            if (this.mPermissionRequestState == PermissionRequestState.PENDING)
            {
                // MUST WAIT FOR THE USER TO DISMISS THE PERMISSIONS ALERT PROMPT BEFORE ASKING MORE PERMISSIONS
                mPendingRequestIDs.add(Integer.valueOf(requestID)); // to be done once the pemrission is resolved
                return false;
            }

            for (int i = 0; i < actualPermissionsList.length; ++i) {

                // the user has denied earlier requests for this permission
                if (ActivityCompat.shouldShowRequestPermissionRationale(this.mMainActivity, actualPermissionsList[i]))
                {
                    Log.w(TAG, "REPEATED REQUESTS FOR " + actualPermissionsList[i] + " HAVE BEEN DENIED BY USER. CONSIDER ADDING  ASYNC NOTIFICATION");
                }
            }


			// Request User for all the permissions once
            this.mPermissionRequestState = PermissionRequestState.PENDING;
            ActivityCompat.requestPermissions(this.mMainActivity, actualPermissionsList, requestID);


            return false;
		}

	}

	//  Function called in the right place to handle User Response to the permission request dialog
	 public boolean checkRequestPermissionsResult(int requestID, String[] finalPermissionsNeeded,  int[] grantResults )
	 {
	    // Only the first grant result is looked at, so for storage (read and write) ALLOWED means
	    // the first permission was granted. An empty result, as from a cancelled prompt, counts as
	    // denied.
	    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
		{
            this.mPermissionRequestState = PermissionRequestState.ALLOWED;
		}
		else
		{
            this.mPermissionRequestState = PermissionRequestState.DENIED;
        }
        // The answer to this request, kept before a replay below can open a prompt and set PENDING.
        boolean granted = (this.mPermissionRequestState == PermissionRequestState.ALLOWED);

        //pending actions can be pull from the Queued ArrayList of pending request Ids
         if (this.mPendingRequestIDs.size() > 0)
         {
            // Only one queued ID is replayed per result. Since the replay opens a new prompt, the
            // rest of the queue drains one prompt at a time.
            switch (this.mPendingRequestIDs.remove(0))
            {
                case PERMISSION_REQUEST_ID_EXTERNAL_STORAGE:
                    CheckPermitStorage();
                    break;

                case PERMISSION_REQUEST_ID_CAMERA:
                    CheckPermitCamera();
                    break;

                case PERMISSION_REQUEST_ID_BLE:
                    CheckPermitBLE();
                    break;

                case PERMISSION_REQUEST_ID_AUDIO:
                    CheckPermitRecordAudio();
                    break;

                case PERMISSION_REQUEST_ID_ACCOUNTS:
                    CheckPermitAccounts();
                    break;

                case PERMISSION_REQUEST_ID_FINE_LOCATION:
                    CheckFineLocation();
                    break;
            }


         }

         return granted;
	 }

	// Checks the device location settings for high accuracy location requests
	// and reports the result to the given listener.

	public void CheckLocationServices(final OnCompleteListener<LocationSettingsResponse> listener)
	{
		// Unattached: the listener is never called.
		if (mMainActivity == null)
		{
			return;
		}

		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationSettingsRequest.Builder builder =
				new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

		SettingsClient settingsClient = LocationServices.getSettingsClient(mMainActivity);
		Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

		task.addOnCompleteListener(listener);
	}




	 //enable spcific permissions for needed use
    public boolean CheckPermitStorage()
    {
        String [] permissions = {STR_PERMISSION_READ_EXTERNAL, STR_PERMISSION_WRITE_EXTERNAL};

        return CheckPermissions(permissions, PERMISSION_REQUEST_ID_EXTERNAL_STORAGE);
    }

    public boolean CheckPermitAccounts()
    {

        String [] permissions = {STR_PERMISSION_ACCOUNTS};


        return CheckPermissions(permissions, PERMISSION_REQUEST_ID_ACCOUNTS);
    }

    public boolean CheckPermitBLE()
    {

        String [] permissions = {STR_PERMISSION_COARSE_LOCATION};

        return CheckPermissions(permissions, PERMISSION_REQUEST_ID_BLE);

    }

    public boolean CheckPermitCamera()
    {

		String [] permissions = {STR_PERMISSION_CAMERA};

	    return CheckPermissions(permissions, PERMISSION_REQUEST_ID_CAMERA);
    }

    public boolean CheckPermitRecordAudio()
    {

        String [] permissions = {STR_PERMISSION_AUDIO};

        return CheckPermissions(permissions, PERMISSION_REQUEST_ID_AUDIO);
    }

    public boolean CheckFineLocation()
    {

        String [] permissions = {STR_PERMISSION_FINE_LOCATION};

        return CheckPermissions(permissions, PERMISSION_REQUEST_ID_FINE_LOCATION);
    }





}
