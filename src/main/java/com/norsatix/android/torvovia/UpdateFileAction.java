/*
 * Replaces the content and metadata of an existing Drive file by id, using the same resumable
 * 262144-byte chunked upload and percentage progress as file creation. The returned MD5 checksum
 * must match the local MD5 in the provider's crcFileInfo or the action throws. On success the
 * returned id is written back to crcFileInfo.
 */
package com.norsatix.android.torvovia;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;

public class UpdateFileAction extends GoogleDriveProvider.DriveAction {
    private final ImageLoadListener listener;
    private final GoogleDriveProvider provider;
    private final File fileMetadata;
    private final String fileId;
    private final FileContent content;

    UpdateFileAction(GoogleDriveProvider provider, String fileId, File fileMetadata, FileContent content, ImageLoadListener listener) {
        provider.super();
        this.provider = provider;
        this.fileId = fileId;
        this.fileMetadata = fileMetadata;
        this.content = content;
        this.listener = listener;
    }

    @Override
    public void doAction() throws IOException {
        final ImageLoadListener progressListener = listener;
        Drive.Files.Update updateRequest = provider.getDrive().files().update(fileId, fileMetadata, content)
                .setFields(provider.getFields());
        MediaHttpUploader mediaHttpUploader = updateRequest.getMediaHttpUploader();
        // chunk size of 256 KiB
        mediaHttpUploader.setChunkSize(262144);
        mediaHttpUploader.setDirectUploadEnabled(false);
        if (listener != null) {
            mediaHttpUploader.setProgressListener(uploader -> progressListener.onImageProgress((long) (uploader.getProgress() * 100), 100, provider.crcFileInfo));
        }
        File fileUploaded = updateRequest.execute();
        // A null response and a checksum mismatch are rejected alike; for example, an upload whose
        // server MD5 differs from the local MD5 fails here even though the request returned.
        if (fileUploaded == null || !provider.crcFileInfo.getMd5().equals(fileUploaded.getMd5Checksum())) {
            throw new RuntimeException("Upload failed for some reason");
        }
        provider.crcFileInfo.setStorageFileId(fileUploaded.getId());
    }
}
