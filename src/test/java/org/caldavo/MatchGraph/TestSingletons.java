/*
 * Clears, by reflection, the static sInstance field of five singleton classes, so that each
 * Robolectric test calls reset in setUp before building MGActivity and starts with none of them
 * left from an earlier test.
 */
package org.caldavo.MatchGraph;

import org.caldavo.android.AndroidPermissionsManager;
import org.caldavo.android.CaldavoPowerHandler;
import org.caldavo.bluetooth.CaldavoBLEManager;
import org.caldavo.bluetooth.CaldavoBTListener;
import org.caldavo.usb.AndroidUsbDriver;
import org.robolectric.util.ReflectionHelpers;

/** The singletons outlive a test within one Robolectric sandbox: each test starts from none. */
public final class TestSingletons {
    private TestSingletons() {}

    /**
     * Depends on each class keeping its instance in a static field named exactly sInstance; if a
     * field is renamed, setStaticField fails.
     */
    public static void reset() {
        ReflectionHelpers.setStaticField(AndroidPermissionsManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CaldavoPowerHandler.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AndroidUsbDriver.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CaldavoBLEManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CaldavoBTListener.class, "sInstance", null);
    }
}
