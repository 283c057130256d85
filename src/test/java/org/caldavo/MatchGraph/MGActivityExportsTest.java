/*
 * Tests MGActivity's static share exports, its handling of incoming view intents, and two helper
 * exports, all under Robolectric. A shadow replaces the activity's native OpenExperimentFile and
 * stores the filename it receives in a static field, so tests can read it back. Before each test,
 * setUp resets the singletons, clears the FileProvider cache, mounts external storage, fully sets
 * up the activity and writes a small CSV into its cache directory as the file to share. Shares are
 * read back from the chooser intents the activity starts, by unwrapping the inner ACTION_SEND
 * intent.
 */
package org.caldavo.MatchGraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Opening an experiment file, sharing files, and the helper exports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MGActivityExportsTest.NativeSide.class)
public class MGActivityExportsTest {
    /**
     * These are the two storage permissions the share path waits for. Tests grant them in the app
     * when a share should go straight to the chooser, and the first one is the permission a prompt
     * names.
     */
    private static final String[] STORAGE = {
        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /** Observes the native side's OpenExperimentFile. */
    @Implements(MGActivity.class)
    public static class NativeSide extends ShadowActivity {
        /**
         * Static so the test can read it without a shadow instance. It is reset to null in setUp
         * because static state survives from test to test.
         */
        static String opened;

        @Implementation
        protected static void OpenExperimentFile(String filename) { opened = filename; }
    }

    private ActivityController<MGActivity> controller;
    private MGActivity activity;
    private File source;

    @Before
    public void setUp() throws IOException {
        // Without this, singletons attached by an earlier test in the same sandbox would still be
        // in place when this activity is built.
        TestSingletons.reset();
        // FileProvider caches its roots per sandbox, and each test has its own external files dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        NativeSide.opened = null;
        // Storage is mounted before the activity is built so that getExternalFilesDir yields a
        // directory for the share copy and for GetExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(MGActivity.class).setup();
        activity = controller.get();
        source = new File(activity.getCacheDir(), "run1.csv");
        // The content "t,v\n0,1\n" is eight bytes, the length checked later on the copy shared in
        // place.
        Files.write(source.toPath(), "t,v\n0,1\n".getBytes(StandardCharsets.UTF_8));
    }

    /** The ACTION_SEND intent inside the next chooser started, or null. */
    private Intent nextShare() {
        // getNextStartedActivity consumes the intent, so each call sees the next started activity,
        // or null once none remain.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (chooser == null) return null;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void sharesCopyThroughFileProviderWithEachExportsType() throws IOException {
        // With both permissions granted up front, no permission prompt is started, so the next
        // started activity is the chooser.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        Runnable[] exports = {
            () -> MGActivity.ShareMatchGraphFile(source.getPath()),
            () -> MGActivity.ShareCSVFile(source.getPath()),
            () -> MGActivity.ShareSparkVueFile(source.getPath()),
            () -> MGActivity.ShareImage(source.getPath())};
        // Listed in the same order as exports, so index i pairs each export with the MIME type its
        // send intent must carry.
        String[] types = {"application/com.caldavo.MatchGraph", "text/csv", "application/com.caldavo.SparkVueHD", "image/*"};
        for (int i = 0; i < exports.length; i++) {
            exports[i].run();
            Intent send = nextShare();
            assertEquals(types[i], send.getType());
            // Every export shares a content URI under the shared_files path, named after the
            // source file rather than its cache location.
            assertEquals(Uri.parse("content://com.caldavo.MatchGraph/shared_files/run1.csv"),
                    send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // After the four shares, the file of that name in the external files directory holds the
        // source's bytes.
        File copy = new File(activity.getExternalFilesDir(null), "run1.csv");
        assertEquals("t,v\n0,1\n", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        // A file already in that directory is shared in place, not copied onto itself.
        MGActivity.ShareCSVFile(copy.getAbsolutePath());
        assertEquals(Uri.parse("content://com.caldavo.MatchGraph/shared_files/run1.csv"),
                nextShare().getParcelableExtra(Intent.EXTRA_STREAM));
        // Still eight bytes, so sharing the file in place left its content whole.
        assertEquals(8, copy.length());

        // A source that does not exist starts no chooser at all.
        MGActivity.ShareCSVFile(new File(activity.getCacheDir(), "missing.csv").getPath());
        assertNull(nextShare());
    }

    @Test
    public void shareWaitsForStoragePermissionThenResumes() {
        // Storage is not granted yet in this test, so the share starts a permission prompt instead
        // of a chooser.
        MGActivity.ShareCSVFile(source.getPath());
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(STORAGE[0], prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);

        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Delivering the granted result lets the pending CSV share go on, and it now starts the
        // chooser.
        activity.onRequestPermissionsResult(5, STORAGE,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("text/csv", nextShare().getType());
    }

    @Test
    public void viewIntentOpensExperimentFileAndOthersAreIgnored() {
        // An intent with no action, and an ACTION_VIEW intent with no data, both leave
        // OpenExperimentFile uncalled.
        controller.newIntent(new Intent());
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertNull(NativeSide.opened);
        // The view intent's data URI reaches the native side in its string form.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/exp1.mgx")));
        assertEquals("content://docs/exp1.mgx", NativeSide.opened);
    }

    @Test
    public void helperExportsReportDirectoryAndLanguage() {
        assertEquals(activity.getExternalFilesDir(null).toString(), MGActivity.GetExternalFilesDir());
        // Once storage is unmounted, the export returns an empty string instead of a path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("", MGActivity.GetExternalFilesDir());

        // The default locale is restored in finally so the German locale does not carry into later
        // tests in the same JVM.
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // The tag is hyphenated, language then country, as Locale.toLanguageTag gives it.
            assertEquals("de-DE", MGActivity.GetLanguageTag());
        } finally {
            Locale.setDefault(saved);
        }
    }
}
