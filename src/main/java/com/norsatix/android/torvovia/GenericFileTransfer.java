/*
 * Copies a locally stored file into the device's public Pictures directory and checks the copy by
 * MD5. setPreUploadFields must run first, because it records the file name and the local MD5 on
 * crcFileInfo. upload, sharingHandled and verifyRemotely all rebuild the destination path from
 * that name. upload streams the bytes and reports progress. On success, sharingHandled stores a
 * file URI for the copy. verifyRemotely compares the recorded MD5 with a hash of the copy.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * uploads files to a directory on the local storage
 */
public class GenericFileTransfer extends BaseFileTransfer {

    public GenericFileTransfer (Context context, JSONObject service, CollectFileInfo collectFileInfo) {
        super(context, service, collectFileInfo);
    }

    @Override
    public AdapterSettings newConfig(JSONObject service) { return new AdapterSettings(service); }

    @Override
    public void setPreUploadFields () {

        crcFileInfo.setUploadPath(config.getUploadPath());
        crcFileInfo.setFilename(config.buildFileName(crcFileInfo.getCrcFileId(), crcFileInfo.getMimeType()));
        // This hash of the source is the reference that verifyRemotely later compares against.
        crcFileInfo.setMd5(calcLocalMD5());
        crcFileInfo.setTransferType("example");
    }

    @Override
    public boolean sharingHandled (boolean isSuccess) {
        if (isSuccess) {

            //- set the content URI for the file
            String fileName = crcFileInfo.getFilename();
            File destFile = new File(Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_PICTURES), fileName);

            crcFileInfo.setLink(Uri.fromFile(destFile).toString());

        }
        return isSuccess;
    }

    @Override
    public boolean upload (ImageLoadListener listener) {

        /* copy the file to the destination directory. */
        String crcFileID = crcFileInfo.getCrcFileId();
        File srcFile = CrcFileUtils.getCrcFile(context, crcFileID);
        // The name recorded by setPreUploadFields, with the scan value applied, that the link names.
        String fileName = crcFileInfo.getFilename();

        File destFile = new File(Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_PICTURES), fileName);

        BufferedInputStream bin = null;
        BufferedOutputStream bout = null;
        boolean completed = false;

        try {
            bin = new BufferedInputStream(new FileInputStream(srcFile));
            // Passing false makes FileOutputStream truncate and overwrite any existing file of the
            // same name.
            bout = new BufferedOutputStream(new FileOutputStream(destFile, false));

            byte[] buffer = new byte[1024];

            int length;
            int total = 0;

            // The loop ends when read returns -1 or when isRunning turns false; a stop leaves
            // total short of the file length.
            while ((length = bin.read(buffer)) > 0 && isRunning()) {

                bout.write(buffer, 0, length);
                total += length;

                if (listener != null) {
                    listener.onImageProgress(total, (int)srcFile.length(), crcFileInfo);
                }

                // If this sleep is interrupted, the exception goes to the catch and the method
                // returns false.
                Thread.sleep(1);
            }

            // For example, a 2500-byte file is read as 1024, 1024 and 452 bytes; total reaches
            // 2500, which matches the length, so completed is true.
            if (total == srcFile.length()) {
                completed = true;
            }

        } catch (Exception e) {
            // Any failure, including a missing source file, is only logged: the method returns
            // false, and any partly written destination file is left in place.
            Log.e("readr", "Upload error", e);
        } finally {

            if (bin != null) {
                try { bin.close(); }
                catch (IOException ioe) { ioe.printStackTrace(); }
            }

            if (bout != null) {
                try { bout.close(); }
                catch (IOException ioe) { ioe.printStackTrace(); }
            }
        }

        return completed;
    }

    @Override
    public boolean verifyRemotely() {
        String originalMd5 = crcFileInfo.getMd5();

        // With no recorded hash there is nothing to compare, so the check fails.
        if (originalMd5 == null) {
            return false;
        }

        String remoteMd5 = calcRemoteHash();

        return originalMd5.equals(remoteMd5);
    }

    private String calcRemoteHash () {

        String fileName = crcFileInfo.getFilename();
        File remoteFile = new File(Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_PICTURES), fileName);

        // A missing copy yields null, and equals on null returns false.
        return (remoteFile.exists()) ? (CryptoUtils.md5File(remoteFile)) : (null);
    }
}
