package org.caldavo.bluetooth;

import android.content.Context;
import android.content.Intent;

/**
 * Callback for listeners registered with CaldavoBTListener; getName is only used in log messages.
 */
interface CaldavoBTListenerReceiver
{
    public String getName();
    public void onBTEvent(CaldavoBTListener.CaldavoBTEventID evtID, Context context, Intent intent);
}
