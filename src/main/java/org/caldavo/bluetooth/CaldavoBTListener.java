/*
 * Maps Bluetooth broadcasts to event IDs and passes them to the listeners held by the shared
 * instance from GetInstance. onReceive classifies the intent and drops anything it cannot
 * classify. It calls each registered listener in the order the listeners were added.
 */
package org.caldavo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

/**
 * Receives adapter state and ACL link broadcasts and turns them into CaldavoBTEventID values for
 * registered listeners.
 */
public class CaldavoBTListener extends BroadcastReceiver
{
    private static final String TAG = "CaldavoBTListener";
    private static CaldavoBTListener sInstance;

    public enum CaldavoBTEventID {
        BTADAPTER_ON,
        BTADAPTER_OFF,
        BTDEVICE_CONNECT,
        BTDEVICE_DISCONNECT,
        BTEVENT_UNKNOWN
    };

    private ArrayList<CaldavoBTListenerReceiver> mListeners;

    public static CaldavoBTListener GetInstance()
    {
        if (sInstance == null)
        {
            sInstance = new CaldavoBTListener();
            Log.v(TAG, "Created new instance");
        }

        return sInstance;
    }


    /**
     * Public so the system can construct the receiver itself; listeners added to such an instance
     * are never called, because onReceive only dispatches through sInstance.
     */
    public CaldavoBTListener()
    {
        mListeners = new ArrayList<CaldavoBTListenerReceiver>();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        CaldavoBTEventID evtID = CaldavoBTEventID.BTEVENT_UNKNOWN;
        String action = intent.getAction();

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
        {
            // A missing state extra gives -1, and transitional states such as turning on or
            // turning off also leave the event unknown, so none of these are forwarded.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            if (state == BluetoothAdapter.STATE_ON)
            {
                evtID = CaldavoBTEventID.BTADAPTER_ON;
            }
            else if (state == BluetoothAdapter.STATE_OFF)
            {
                evtID = CaldavoBTEventID.BTADAPTER_OFF;
            }
        }

        else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
        {
            evtID = CaldavoBTEventID.BTDEVICE_CONNECT;
        }

        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
        {
            evtID = CaldavoBTEventID.BTDEVICE_DISCONNECT;
        }

        // Events go to the listeners of the shared instance
        if ((evtID != CaldavoBTEventID.BTEVENT_UNKNOWN) && (sInstance != null))
        {
            for (CaldavoBTListenerReceiver listener : sInstance.mListeners) {
                listener.onBTEvent(evtID, context, intent);
            }
        }
    }

    public void addListener(CaldavoBTListenerReceiver listener) {
        // Null listeners and duplicates by equals are ignored, so each listener receives every
        // event once.
        if (listener == null || mListeners.contains(listener)) {
            return;
        }

        mListeners.add(listener);
        Log.d(TAG, "added Listener" + listener.getName() + " total listeners " + mListeners.size());
    }

    public void removeListener(CaldavoBTListenerReceiver listener) {
        if (listener != null) {
            if (mListeners.contains(listener)) {
                mListeners.remove(listener);
                Log.d(TAG, "removed Listener" + listener.getName());
            }
        }
    }
};
