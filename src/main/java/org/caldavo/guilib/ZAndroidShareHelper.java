/*
 * Shares a file through the system chooser. ShareGenericData copies the file into the app's
 * external files directory, wraps the copy in a FileProvider URI and sends it with ACTION_SEND.
 * The path and MIME type stay in fields while a share is pending, so onRequestPermissionsResult
 * can repeat the request once access is granted. CanShare checks beforehand that some app accepts
 * the MIME type.
 */
package org.caldavo.guilib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import org.caldavo.android.AndroidPermissionsManager;
import org.caldavo.android.AndroidVersionHelper;

public class ZAndroidShareHelper {
    private String mFilePath;
    private String mMimeType;

    public boolean IsExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Replays the pending ShareGenericData call on a grant; a denial leaves the pending path and
     * type in place.
     */
    public void onRequestPermissionsResult(Activity activity, boolean granted) {
        if (granted == true) {
            ShareGenericData(activity, mFilePath, mMimeType);
        }
    }

    /**
     * Returns false if opening or copying fails; errors while closing are only logged and still
     * return true.
     */
    public boolean TransferFile(File srcFile, File dstFile) {
        FileChannel inChannel = null, outChannel = null;

        try {
            inChannel = new FileInputStream(srcFile).getChannel();
            outChannel = new FileOutputStream(dstFile).getChannel();
            // A single transferTo call may copy fewer bytes than requested, so it is repeated until
            // the whole file is copied; a call that copies nothing fails the copy.
            long size = inChannel.size();
            for (long position = 0, count; position < size; position += count) {
                count = inChannel.transferTo(position, size - position, outChannel);
                if (count <= 0) throw new IOException("file copy stopped at " + position);
            }

        } catch (Exception e) {
            ZAndroidDebugMsg.DebugMsg ("Failed to copy file in ZAndroidShareHelper");
            return false;
        }
        finally {
            // Runs on success and on the false return alike, closing each channel, and with it its
            // stream, in its own try so one failed close does not skip the other.
            try {
                if (inChannel!= null) {
                    inChannel.close();
                }
            }
            catch (IOException e) {
                ZAndroidDebugMsg.DebugMsg ("Failed to close in channel in ZAndroidShareHelper");
            }
            try {
                if (outChannel!= null) {
                    outChannel.close();
                }
            }
            catch (IOException e) {
                ZAndroidDebugMsg.DebugMsg ("Failed to close out channel in ZAndroidShareHelper");
            }
        }
        return true;
    }

    /**
     * True only if at least one activity resolves an ACTION_SEND intent of this MIME type under
     * MATCH_DEFAULT_ONLY; a null activity or package manager gives false.
     */
    public boolean CanShare (Activity activity, String mimeType) {
        boolean rtn = true;

        if (activity == null) {
            return false;
        }

        PackageManager packageManager = activity.getPackageManager();

        if (packageManager == null) {
            return false;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(mimeType);
        List<ResolveInfo> resolvedInfoList = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolvedInfoList.size() <=0 ) {
            rtn = false;
        }

        return rtn;
    }

    public void ShareCSVFile(Activity activity, String path) {
        ShareGenericData (activity, path, "text/csv");
    }

    public void ShareImage (Activity activity, String path) {
        ShareGenericData (activity, path, "image/*");
    }

    public void ShareGenericData (Activity activity, String path, String mimeType) {

        if (activity == null) {
            return;
        }

        if (activity.getApplicationContext() == null) {
            return;
        }

        // Stored before the checks below so that a later permission grant can replay this call.
        mMimeType = mimeType;
        mFilePath = path;

        if (AndroidVersionHelper.isApi23Available()) {
            if (AndroidPermissionsManager.GetInstance().CheckPermitStorage() == false) {
                return;
            }
        }

        if (!IsExternalStorageWritable()) {
            return;
        }

        File src = new File(path);

        if (!src.exists()) {
            return;
        }

        File dst = new File(activity.getApplicationContext().getExternalFilesDir(null), src.getName());

        // A file already in the external files directory is shared in place; for example, that
        // directory plus report.csv needs no copy. Any other path is copied there under the same
        // file name, replacing an older copy.
        if (dst.getAbsolutePath().equals(path)) {
            src = dst;
        }
        else {
            if (dst.exists()) {
                dst.delete();
            }

            if (TransferFile(src, dst) == false) {
                return;
            }
            src = dst;
        }

        // The package name is the FileProvider authority, so the manifest must declare a provider
        // with that authority covering the external files directory, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName(), src);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType(mimeType);
        try {
            activity.startActivity(Intent.createChooser(shareIntent, "Share"));
        }
        catch (ActivityNotFoundException e) {
            ZAndroidDebugMsg.DebugMsg ("Activity not found in ZAndroidShareHelper");
            return;
        }
        // Cleared only after the chooser starts; every early return above leaves them set for a
        // retry.
        mFilePath = null;
        mMimeType = null;
    }
}
