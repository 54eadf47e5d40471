/*
 * Uploads a new file to Drive in the provider's upload folder as a resumable, chunked upload,
 * reporting progress to an optional listener. The server's MD5 checksum must equal the local MD5
 * held in the provider's crcFileInfo, or the action throws. On success the new Drive id is written
 * back into crcFileInfo, where later fetch, download and permission calls read it.
 */
package com.norsatix.android.torvovia;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;

public class CreateFileAction extends GoogleDriveProvider.DriveAction {
    private final ImageLoadListener listener;
    private final GoogleDriveProvider provider;
    private final File fileMetadata;
    private final FileContent content;

    CreateFileAction(GoogleDriveProvider provider, File fileMetadata, FileContent content, ImageLoadListener listener) {
        // The qualified super call binds this inner DriveAction to the given provider as its
        // enclosing instance, so getConfig and accessTokenUpdated act on that provider.
        provider.super();
        this.provider = provider;
        this.fileMetadata = fileMetadata;
        this.content = content;
        this.listener = listener;
    }

    @Override
    public void doAction() throws IOException {
        final ImageLoadListener progressListener = listener;
                Drive.Files.Create uploadRequest = provider.getDrive().files().create(fileMetadata, content)
                        .setFields(provider.getFields());
                MediaHttpUploader mediaHttpUploader = uploadRequest.getMediaHttpUploader();
                // chunk size of 256 KiB
                mediaHttpUploader.setChunkSize(262144);
                // With direct upload off, the library uses the resumable protocol and sends the
                // content in the 262144-byte chunks set above.
                mediaHttpUploader.setDirectUploadEnabled(false);
                if (listener != null) {
                    // Progress is scaled to a percentage out of 100, e.g. a fraction of 0.42 is
                    // reported as 42.
                    mediaHttpUploader.setProgressListener(uploader -> progressListener.onImageProgress((long) (uploader.getProgress() * 100), 100, provider.crcFileInfo));
                }
                File fileUploaded = uploadRequest.execute();
                if (fileUploaded == null || !provider.crcFileInfo.getMd5().equals(fileUploaded.getMd5Checksum())) {
                    throw new RuntimeException("Rejecting file (" + provider.crcFileInfo.getFilename() + ") upload because MD5 does not match");
                }
                provider.crcFileInfo.setStorageFileId(fileUploaded.getId());
    }
}
