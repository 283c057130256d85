/*
 * Tests CaldavoPowerHandler both as MGActivity drives it through pause and resume, and directly
 * through setState. A shadow counts the native pause and resume callbacks in static counters.
 * setUp resets those counters and the recorded wake locks, then sets up the activity, which
 * already resumes it once. Wake locks are read from ShadowPowerManager's latest lock, and their
 * level is taken from the private mFlags field by reflection.
 */
package org.caldavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import org.caldavo.MatchGraph.MGActivity;
import org.caldavo.MatchGraph.TestSingletons;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The power handler, as MGActivity attaches it and hands it pause and resume. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaldavoPowerHandlerTest.NativeSide.class)
public class CaldavoPowerHandlerTest {

    /** Observes the native side's callbacks. */
    @Implements(CaldavoPowerHandler.class)
    public static class NativeSide {
        /**
         * Static so the test can read them without the shadow instance. They are zeroed in setUp
         * because static state survives from test to test.
         */
        static int pauses;
        static int resumes;

        @Implementation
        protected void onNativePause() { pauses++; }

        @Implementation
        protected void onNativeResume() { resumes++; }
    }

    private ActivityController<MGActivity> controller;

    @Before
    public void setUp() {
        TestSingletons.reset();
        ShadowPowerManager.clearWakeLocks();
        NativeSide.pauses = 0;
        NativeSide.resumes = 0;
        // setup runs create, start and resume, so one native resume is already counted when each
        // test begins.
        controller = Robolectric.buildActivity(MGActivity.class).setup();
    }

    private static int level(PowerManager.WakeLock lock) {
        // Masking with WAKE_LOCK_LEVEL_MASK keeps only the level bits of the flags and drops any
        // other bits.
        return ReflectionHelpers.<Integer>getField(lock, "mFlags") & PowerManager.WAKE_LOCK_LEVEL_MASK;
    }

    @Test
    public void pauseHoldsPartialLockAndResumeReleasesIt() {
        assertEquals(1, NativeSide.resumes);
        controller.pause();
        assertEquals(1, NativeSide.pauses);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // While paused, the handler holds a partial lock, which keeps the CPU awake without the
        // screen.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, level(lock));

        controller.resume();
        // Resume reaches the native side a second time and releases the lock taken on pause.
        assertEquals(2, NativeSide.resumes);
        assertFalse(lock.isHeld());
    }

    @Test
    public void setStateHoldsOneLockAtATimeUntilReleased() {
        CaldavoPowerHandler handler = CaldavoPowerHandler.getInstance();
        handler.setState(CaldavoPowerHandler.PowerHandlerState.PPM_STATE_PARTIAL_LOCK);
        PowerManager.WakeLock partial = ShadowPowerManager.getLatestWakeLock();
        // Switching state creates a new lock and releases the old one, so only one lock is held at
        // a time.
        handler.setState(CaldavoPowerHandler.PowerHandlerState.PPM_STATE_FULL_LOCK);
        PowerManager.WakeLock full = ShadowPowerManager.getLatestWakeLock();
        assertNotSame(partial, full);
        assertFalse(partial.isHeld());
        assertTrue(full.isHeld());
        assertEquals(PowerManager.FULL_WAKE_LOCK, level(full));

        // Background termination releases the full lock.
        handler.onBackgroundTerminates();
        assertFalse(full.isHeld());

        handler.setState(CaldavoPowerHandler.PowerHandlerState.PPM_STATE_PARTIAL_LOCK);
        partial = ShadowPowerManager.getLatestWakeLock();
        // detach releases whatever lock is held at the time.
        handler.detach();
        assertFalse(partial.isHeld());
    }
}
