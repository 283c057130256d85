/*
 * Keeps at most one Android wake lock, chosen through setState. When the activity pauses, the
 * pause is forwarded to native code and a partial lock keeps the CPU running in the background. On
 * resume, native code and the USB driver are notified and the lock is released. attach must run
 * before a locking state is set, because setState creates the lock through mPowerManager.
 */
package org.caldavo.android;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import org.caldavo.usb.AndroidUsbDriver;

public class CaldavoPowerHandler {

    private static final String TAG = "CaldavoPowerHandler";
    static private boolean logPowerHandler = true;

    private static CaldavoPowerHandler sInstance = null;


    private Context mContext = null;

    private PowerManager mPowerManager = null;
    /**
     * The one lock currently held, or null when unlocked.
     */
    private PowerManager.WakeLock mWakelock = null;
    private PowerHandlerState mState = PowerHandlerState.PPM_STATE_UNLOCKED;

    public static CaldavoPowerHandler getInstance() {

        if (CaldavoPowerHandler.sInstance == null) {

            CaldavoPowerHandler.sInstance = new CaldavoPowerHandler();
            Log.v(TAG, "Created new instance");
        }

        return CaldavoPowerHandler.sInstance;

    }


    public void attach(Context context) {

        if (CaldavoPowerHandler.logPowerHandler) Log.v(TAG, "attach");

        this.mContext = context;
        this.mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.mState = PowerHandlerState.PPM_STATE_UNLOCKED;
    }

    public void detach() {
        if (CaldavoPowerHandler.logPowerHandler) Log.v(TAG, "detach");

        // The lock is released while the power manager is still set, and only then are the
        // references cleared.
        this.setState(PowerHandlerState.PPM_STATE_UNLOCKED);
        this.mPowerManager = null;
        this.mContext = null;

    }

    private void releaseLock() {
        // The null check makes repeated unlocks harmless, and clearing the field marks that no
        // lock is held.
        if (this.mWakelock != null) {
            this.mWakelock.release();
            this.mWakelock = null;
        }
    }

    public void setState(PowerHandlerState state) {
        if (CaldavoPowerHandler.logPowerHandler) Log.i(TAG, "setState" + getStateName(state));

        // Each locking case releases the current lock first. Moving between states never holds two
        // locks.
        switch (state) {
            case PPM_STATE_UNLOCKED:

                releaseLock();
                break;

            case PPM_STATE_PARTIAL_LOCK:
                releaseLock();

                // The lock is acquired without a timeout, so it stays held until a later setState
                // or detach releases it.
                this.mWakelock = this.mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
                this.mWakelock.acquire();
                break;

            case PPM_STATE_FULL_LOCK:

                releaseLock();

                // A full lock also keeps the screen on, unlike the partial lock.
                this.mWakelock = this.mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Tag");
                this.mWakelock.acquire();
                break;

        }


    }



    public boolean DoDebugMethod()
    {
        Log.v(TAG, "You have attained mastery of the JNI");
        return true;
    }



    private String getStateName(PowerHandlerState state)
    {
        String result;
        switch (state)
        {
            case PPM_STATE_FULL_LOCK:
                result = "Full Lock";
                break;

            case PPM_STATE_PARTIAL_LOCK:
                result = "Partial Lock";
                break;

            case PPM_STATE_UNLOCKED:
                result = "Unlocked";
                break;

            default:
                result = "unknown";
                break;

        }

        return result;
    }

    // passes the pause to native code and keeps the CPU awake with a partial wake lock
    public void onPause()
    {
        if (CaldavoPowerHandler.logPowerHandler) Log.v(TAG, "onPause()");

        // Native code is told about the pause before the partial lock is taken.
        onNativePause();
        CaldavoPowerHandler.getInstance().setState(PowerHandlerState.PPM_STATE_PARTIAL_LOCK);
    }


    public void onResume()
    {
        if (CaldavoPowerHandler.logPowerHandler) Log.v(TAG, "onResume()");

        onNativeResume();
        // The USB driver is told the app is in the foreground again before the background lock is
        // dropped.
        AndroidUsbDriver.getInstance().OnForeground();
        this.setState(PowerHandlerState.PPM_STATE_UNLOCKED);
    }

    public void onBackgroundTerminates()
    {
        if (CaldavoPowerHandler.logPowerHandler) Log.i(TAG, "onBackgroundActivityTerminates()");

        // Releases any wake lock still held when background work ends.
        this.setState(PowerHandlerState.PPM_STATE_UNLOCKED);
    }

    // implemented in native code
    public native void onNativePause();
    public  native void onNativeResume();

    public enum PowerHandlerState
    {
        PPM_STATE_UNLOCKED,
        PPM_STATE_PARTIAL_LOCK,
        PPM_STATE_FULL_LOCK
    }


}
