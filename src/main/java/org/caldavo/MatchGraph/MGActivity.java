/*
 * Hosts the Qt app and forwards Android lifecycle events to shared singletons. The permissions
 * manager and power handler are attached in onCreate, USB and BLE are attached in onStart and
 * detached in onStop, and pause and resume go to the power handler. A VIEW intent's URI is handed
 * to native code. The static exports serve native callers through the instance that the
 * constructor stores in mInstance, so they return early or give empty results until an activity
 * exists.
 */
package org.caldavo.MatchGraph;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import org.caldavo.android.AndroidPermissionsManager;
import org.caldavo.android.CaldavoPowerHandler;
import org.caldavo.bluetooth.CaldavoBLEManager;
import org.caldavo.guilib.ZAndroidShareHelper;
import org.caldavo.usb.AndroidUsbDriver;
import org.qtproject.qt5.android.bindings.QtActivity;

@SuppressWarnings("unused") //jnicpp
public class MGActivity extends QtActivity
{
    /**
     * Native entry point that receives the intent URI as a string, such as a content or file URI,
     * not a resolved path.
     */
    private static native void OpenExperimentFile(String filename);

    /**
     * Set by the constructor and read by every static export below, since native callers have no
     * activity reference of their own.
     */
    private static MGActivity mInstance = null; //jnicpp

    /**
     * One helper is shared by the share exports and by the storage-permission result, so a share
     * that waits on a permission prompt can be finished in that result.
     */
    private  ZAndroidShareHelper mShareHelper;

    public MGActivity() {
        // Stored before onCreate runs, so the exports can reach this activity as soon as it is
        // constructed.
        mInstance =  this;
        mShareHelper = new ZAndroidShareHelper();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Attached on every version: below API 23 its checks pass with no prompt, since
        // permissions are granted at install time.
        AndroidPermissionsManager.GetInstance().Attach(this); //allow for runtime permissions prompt
        // The application context is passed, so the power handler does not keep a reference to the
        // activity itself.
        CaldavoPowerHandler.getInstance().attach(getApplicationContext());

    }

    @Override
    protected  void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (Intent.ACTION_VIEW.equals(action)) {
            // getData() is null for a VIEW intent with no data: there is no file to open then.
            final Uri uri = intent.getData();
            if (uri != null) {
                OpenExperimentFile(uri.toString());
            }
        }

    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with the detaches in onStop, so USB and BLE stay attached only while the activity
        // is visible.
        AndroidUsbDriver.getInstance().attach(getApplicationContext());
        CaldavoBLEManager.GetInstance().attach(getApplicationContext());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The power handler forwards the pause to native code and takes a partial wake lock, which
        // onResume releases.
        CaldavoPowerHandler.getInstance().onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CaldavoPowerHandler.getInstance().onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AndroidUsbDriver.getInstance().detach();
        CaldavoBLEManager.GetInstance().detach();
    }


    @Override
    public void onRequestPermissionsResult(  int requestCode, String[] permissions, int[] grantResults)
    {

        // The result depends only on grantResults[0]. This call may also replay one queued
        // permission request, which can open another prompt.
        boolean bGranted = AndroidPermissionsManager.GetInstance().checkRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
        case AndroidPermissionsManager.PERMISSION_REQUEST_ID_BLE:

            // The BLE manager learns the outcome whether or not it was granted. Discovery starts
            // only on a grant.
            CaldavoBLEManager.GetInstance().onRequestPermissionsResult(bGranted);

            if (bGranted)
            {
                Log.d("MGActivity", "User Granted LOCATION COARSE ACESS Permission in order to enable BLE discovery");

                //since permission was granted, initialized discovery automatically
                CaldavoBLEManager.GetInstance().StartDiscovery();

            }
            else
            {
                Log.d("MGActivity", "User Denied LOCATION COARSE ACESS Permission: BLE Devices will not be visible");
            };
            break;

        case AndroidPermissionsManager.PERMISSION_REQUEST_ID_EXTERNAL_STORAGE:

              // A granted or denied storage prompt is passed back to the share helper, along with
              // this activity.
              mInstance.mShareHelper.onRequestPermissionsResult(this, bGranted);
              break;

         default:
             //do nothing, not a permission we are tracking
             break;
        }

    }






    //------------------
    //JNIC Exports

    public static String GetExternalFilesDir() {
        // Each failure case returns an empty string rather than null, so native callers always get
        // a usable string.
        if (mInstance == null) return new String();
        if (mInstance.getApplicationContext()== null) return new String();
        if (mInstance.mShareHelper.IsExternalStorageWritable() == false) return new String();

        // getExternalFilesDir(null) can still return null, for example when storage is unmounted.
        File dir = mInstance.getApplicationContext().getExternalFilesDir(null);
        return (dir == null) ? new String() : dir.toString();

    }

    public static String GetLanguageTag() { //jnicpp
        // Returns a BCP 47 tag such as "en-US" for the default locale.
        return Locale.getDefault().toLanguageTag();
    }

    public static void ShareMatchGraphFile(String strFileTitle) { //jnicpp

        // A custom MIME type that marks the shared file as a MatchGraph document.
        final String strMIMEType = "application/com.caldavo.MatchGraph";

        if (mInstance == null) return;
        if (mInstance.mShareHelper == null) return;

        mInstance.mShareHelper.ShareGenericData(mInstance, strFileTitle, strMIMEType);

    }

    public static void ShareCSVFile(String strFileTitle) { //jnicpp

        if (mInstance == null) return;
        if (mInstance.mShareHelper == null) return;

        mInstance.mShareHelper.ShareCSVFile(mInstance, strFileTitle);


    }


    public static void ShareSparkVueFile(String strFileTitle) { //jnicpp

        // The same generic share path, with a SparkVue MIME type.
        final String strMIMEType = "application/com.caldavo.SparkVueHD";

        if (mInstance == null) return;
        if (mInstance.mShareHelper == null) return;

        mInstance.mShareHelper.ShareGenericData(mInstance, strFileTitle, strMIMEType);

    }

    public static void ShareImage(String strFileTitle) {

        if (mInstance == null) return;
        if (mInstance.mShareHelper == null) return;

        mInstance.mShareHelper.ShareImage(mInstance, strFileTitle);
    }

    public static boolean IsSparkLXi() {
        // Reads from the private preference file named by AndroidUsbDriver.SPARK_LXI_SETTINGS.
        SharedPreferences prefs = mInstance.getApplicationContext().getSharedPreferences(AndroidUsbDriver.SPARK_LXI_SETTINGS, Context.MODE_PRIVATE);
        // Defaults to false when the flag has never been stored.
        boolean bIsSparkLXi = prefs.getBoolean(AndroidUsbDriver.SPARK_LXI_BUNDLE_FLAG, false);
        return bIsSparkLXi;
    }






}
