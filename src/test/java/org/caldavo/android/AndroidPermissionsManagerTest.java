/*
 * Tests AndroidPermissionsManager as MGActivity routes it. The cases are BLE discovery asking for
 * coarse location, denied and empty answers, queued requests replayed one at a time, and the
 * location settings check. Prompts are read from the activity's started intents. They are answered
 * by feeding a result intent back to the activity, and on a grant the permissions are first
 * granted in the application so that later checks see them. Whether discovery started is seen from
 * the scan callbacks registered with the shadow LE scanner. Each test resets the singletons and
 * enables the adapter before building the activity.
 */
package org.caldavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Set;

import org.caldavo.MatchGraph.MGActivity;
import org.caldavo.MatchGraph.TestSingletons;
import org.caldavo.bluetooth.CaldavoBLEManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Runtime permissions, as MGActivity routes them, and the location settings check. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPermissionsManagerTest {
    private static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    private MGActivity activity;
    private AndroidPermissionsManager manager;
    /**
     * Holds the prompt most recently read by nextPrompt, and answer replies to this one, so
     * nextPrompt must run before answer.
     */
    private Intent prompt;

    @Before
    public void setUp() {
        TestSingletons.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(MGActivity.class).setup().get();
        manager = AndroidPermissionsManager.GetInstance();
    }

    /** The first permission of the next prompt shown since the last call, or null. */
    private String nextPrompt() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) return null;
        prompt = next;
        // Returns only the first permission name, though the stored prompt keeps all of them for
        // answer.
        return prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0];
    }

    /** Answers the last prompt as Android does, granting its permissions in the app first. */
    private void answer(int[] results) {
        String[] permissions = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Only the first result is checked. On a grant, every permission the prompt named is
        // granted in the app, for example both storage permissions.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // receiveResult sends the answer through the activity's result handling, as if the system
        // permission dialog had returned.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answer);
    }

    private static Set<?> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    @Test
    public void grantedBlePromptStartsDiscovery() {
        CaldavoBLEManager.GetInstance().StartDiscovery();
        assertEquals(COARSE, nextPrompt());
        // No scan is registered yet, because discovery waits for the grant.
        assertTrue(scans().isEmpty());

        answer(GRANTED);
        // Exactly one scan callback is registered once the grant arrives.
        assertEquals(1, scans().size());
    }

    @Test
    public void deniedBlePromptKeepsDiscoveryStopped() {
        CaldavoBLEManager.GetInstance().StartDiscovery();
        assertEquals(COARSE, nextPrompt());
        answer(DENIED);
        assertTrue(scans().isEmpty());

        // A later start asks no more.
        CaldavoBLEManager.GetInstance().StartDiscovery();
        assertNull(nextPrompt());
        assertTrue(scans().isEmpty());
    }

    @Test
    public void queuedRequestsReplayOneByOneAfterEachAnswer() {
        // These three checks run while nothing is granted. Each returns false, but only the first
        // opens a prompt and the other two wait.
        assertFalse(manager.CheckPermitBLE());
        assertFalse(manager.CheckPermitStorage());
        assertFalse(manager.CheckFineLocation());
        assertEquals(COARSE, nextPrompt());
        // The null shows the queued storage and fine location requests were not shown yet.
        assertNull(nextPrompt());

        // The BLE answer is reported as granted although the storage replay opens its prompt.
        answer(GRANTED);
        assertEquals(1, scans().size());
        assertEquals("android.permission.READ_EXTERNAL_STORAGE", nextPrompt());

        answer(DENIED);
        // The denial still moves on to the next queued request.
        assertEquals("android.permission.ACCESS_FINE_LOCATION", nextPrompt());
        // An empty names array is passed, and a granted result for the fine location id still
        // returns true.
        assertTrue(manager.checkRequestPermissionsResult(
                AndroidPermissionsManager.PERMISSION_REQUEST_ID_FINE_LOCATION, new String[0], GRANTED));
        // Coarse location was granted in the app by the first answer, so the BLE check now passes
        // without a prompt.
        assertTrue(manager.CheckPermitBLE());
    }

    @Test
    public void emptyAnswerIsDeniedAndUnattachedManagerRefuses() {
        // An empty results array counts as denied.
        assertFalse(manager.checkRequestPermissionsResult(
                AndroidPermissionsManager.PERMISSION_REQUEST_ID_CAMERA, new String[0], new int[0]));

        // After Detach, a check returns false and starts no prompt.
        manager.Detach();
        assertFalse(manager.CheckPermitCamera());
        assertNull(nextPrompt());
    }

    @Test
    public void locationCheckReachesPlayServices() throws InterruptedException {
        // A no-op listener, because the test only looks at the dialog.
        OnCompleteListener<LocationSettingsResponse> listener = new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
            }
        };
        manager.CheckLocationServices(listener);
        // Play services checks its availability on its own handler thread, then posts the dialog.
        AlertDialog dialog = null;
        // Polls up to 100 times, 50 ms apart, for about five seconds in all. Each pass idles the
        // main looper so the dialog posted from the Play services thread can be shown.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertTrue(dialog.isShowing());
        // The dialog shown is the one for a device where Google Play services are not available.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("without Google Play services"));
    }
}
