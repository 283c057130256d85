/*
 * Checks that the manifest makes MGActivity the launcher activity, and that the activity's
 * lifecycle attaches and detaches the drivers. Attachment is observed from outside the classes in
 * two ways. One is a receiver registered with the application for the USB permission action. The
 * other is the BLE manager's presence in the Bluetooth listener's private listener list, read by
 * reflection. The activity is driven one lifecycle step at a time so that the state after create,
 * after resume, after stop and after destroy can each be checked.
 */
package org.caldavo.MatchGraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.caldavo.android.AndroidPermissionsManager;
import org.caldavo.bluetooth.CaldavoBLEManager;
import org.caldavo.bluetooth.CaldavoBTListener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** Android launches MGActivity, which attaches and detaches the drivers. */
@RunWith(RobolectricTestRunner.class)
public class MGActivityStartTest {

    @Before
    public void setUp() {
        // Without the reset, singletons left from an earlier test would already count as attached.
        TestSingletons.reset();
    }

    private static boolean usbReceiverRegistered() {
        // Scans every receiver registered with the application and returns true at the first whose
        // filter has the USB permission action.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction("com.android.example.USB_PERMISSION")) return true;
        }
        return false;
    }

    private static boolean bleManagerListens() {
        // Reads the private mListeners field by reflection, so renaming that field breaks this
        // check.
        List<?> listeners = ReflectionHelpers.getField(CaldavoBTListener.GetInstance(), "mListeners");
        return listeners.contains(CaldavoBLEManager.GetInstance());
    }

    @Test
    public void launcherStartsActivityAndAttachesDrivers() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Takes the first activity in this package that answers the launcher intent.
        assertEquals(MGActivity.class.getName(), found.get(0).activityInfo.name);

        ActivityController<MGActivity> controller = Robolectric.buildActivity(MGActivity.class).create();
        MGActivity activity = controller.get();
        // onCreate attached the permission manager: an ungranted check opens a prompt.
        assertFalse(AndroidPermissionsManager.GetInstance().CheckPermitCamera());
        // The prompt is the last permission request the activity made, and it names the camera
        // permission first.
        assertEquals("android.permission.CAMERA", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Attachment is checked only after resume, so the USB receiver and the BLE listener are
        // expected from start or resume, not from create.
        controller.start().resume();
        assertTrue(usbReceiverRegistered());
        assertTrue(bleManagerListens());

        // Pausing and stopping must undo both attachments before the activity is destroyed.
        controller.pause().stop();
        assertFalse(usbReceiverRegistered());
        assertFalse(bleManagerListens());
        assertNotNull(controller.destroy().get());
    }
}
