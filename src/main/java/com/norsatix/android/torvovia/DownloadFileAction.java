/*
 * Downloads the Drive file whose id is stored in the provider's crcFileInfo and writes its bytes
 * to the given local file.
 */
package com.norsatix.android.torvovia;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadFileAction extends GoogleDriveProvider.DriveAction {
    private final GoogleDriveProvider provider;
    private final java.io.File file;

    DownloadFileAction(GoogleDriveProvider provider, java.io.File file) {
        provider.super();
        this.provider = provider;
        this.file = file;
    }

    @Override
    public void doAction() throws IOException {
        // The whole body is buffered in memory before the local file is opened, so a failed
        // download leaves the target file untouched.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        provider.getDrive().files().get(provider.crcFileInfo.getStorageFileId()).executeMediaAndDownloadTo(outputStream);
        byte[] data = outputStream.toByteArray();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
