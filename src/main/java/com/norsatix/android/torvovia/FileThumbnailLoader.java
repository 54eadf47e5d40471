/*
 * Tracks one collected file, produces its thumbnail and transfer status, and forwards every image,
 * status and progress event to the listener given at construction. A file is set up either by
 * loadFromJson, which parses the file info, or by loadFromUri, which prepares a local file from a
 * uri; either can start generateThumbnail on a new thread. The thumbnail comes from the local file
 * when it exists; otherwise, for files whose info reports untransferred, it comes from a transfer
 * file that matches its verified hash or can be downloaded. startTransfer reports its outcome
 * through onStatusChanged, which also stores statuses other than VERIFIED on the file info.
 * fileInfo, localFile and transfer are read by the background thread as well.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper that holds the info of a collected file and delivers thumbnails and transfer status
 * changes for it.
 */
public class FileThumbnailLoader implements ImageLoadListener {

    public String fileId;
    public CollectFileInfo fileInfo;
    /**
     * Holds the unparsed JSON only after loadFromJson fails to parse it; getInfoText shows it
     * then.
     */
    public String rawFileInfo;
    /**
     * Created lazily by generateThumbnail or startTransfer and reused until cancelTransfer drops
     * it.
     */
    public Transferable transfer;
    public File localFile;
    public Context context;
    public ImageLoadListener listener;
    public JSONObject fileJson;

    public FileThumbnailLoader(Context context, ImageLoadListener listener, JSONObject fileJson) {
        this.context = context;
        this.listener = listener;
        this.fileJson = fileJson;
    }

    //---------------------------------------------------------------------------------------------
    // ImageLoadListener
    //---------------------------------------------------------------------------------------------

    /**
     * Forwards the loaded image to the listener.
     *
     * @param result the loaded image
     */
    @Override
    public void onImageLoaded(Bitmap result, CollectFileInfo fileInfo) {
        if (listener != null) {
            listener.onImageLoaded(result, fileInfo);
        }
    }

    @Override
    public void onStatusChanged(ImageStatus status, CollectFileInfo fileInfo) {
        // The status is stored on this object's own fileInfo, not on the argument; VERIFIED and
        // null are forwarded but not stored.
        if (this.fileInfo != null && status != null && !status.equals(ImageStatus.VERIFIED)) {
            this.fileInfo.setTransferStatus(status.toString());
        }
        if (listener != null) {
            listener.onStatusChanged(status, fileInfo);
        }
    }

    @Override
    public void onImageProgress(long progress, long count, CollectFileInfo fileInfo) {
        if (listener != null) {
            listener.onImageProgress(progress, count, fileInfo);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Class specific logic
    //---------------------------------------------------------------------------------------------

    /**
     * Releases the transfer and the loaded file info.
     * @param cancelAll true if the running transfer shall be canceled first
     */
    public void cancelTransfer(boolean cancelAll) {
        // With cancelAll false, the transfer is only dereferenced and is not canceled.
        if (cancelAll && this.transfer != null) {
            this.transfer.cancel();
        }
        this.transfer = null;
        this.localFile = null;
        this.fileInfo = null;
    }

    /**
     * Tries to generate and deliver a thumbnail for a {@link #fileInfo}. If the local file exists
     * it is used, otherwise a verified transfer file or a downloaded thumbnail is used.
     */
    public void generateThumbnail() {
        // Nothing is delivered when fileInfo is null, or when the file is neither present locally
        // nor reported untransferred.
        if (fileInfo != null) {
            File thumbFile = null;
            // A local file present on disk takes priority over any transfer.
            if (localFile != null && localFile.exists()) {
                deliverThumbnail(localFile);
            } else if (fileInfo.isUntransferred()) {

                if (transfer == null) {
                    transfer = BaseFileTransfer.newFileTransfer(context, fileJson, fileInfo);
                }
                // getFileInfo returns this same fileInfo field.
                thumbFile = CrcFileUtils.getTransferFile(context, getFileInfo());
                // A null transfer file, or a failed hash check and download, falls through to
                // delivering "/", so the listener still gets an onImageLoaded call.
                if (thumbFile != null) {
                    // A download is attempted only when the existing transfer file doesn't match
                    // the verified hash.
                    if (transfer.isVerifiedHashMatch(thumbFile)
                            || transfer.downloadThumbnail(thumbFile)) {
                        deliverThumbnail(thumbFile);
                        return;
                    }
                }
                //Download failure or invalid resource or media type
                deliverThumbnail(new File("/")); //Invalid thumbnail path
            }
        }
    }

    /**
     * Delivers the thumbnail for the image location
     *
     * @param thumbFile The thumbnail file
     */
    public final void deliverThumbnail(File thumbFile) {
        // The listener is called even with a null bitmap when the file or the info is missing.
        Bitmap thumbBmp = null;
        if (thumbFile != null && this.fileInfo != null) {
            // The size comes from getThumbnailSize, 480 unless a subclass overrides it.
            thumbBmp = CrcFileUtils.getThumbnail(context, getThumbnailSize(), Uri.fromFile(thumbFile), fileInfo.getMimeType());
        }
        onImageLoaded(thumbBmp, fileInfo);
    }

    /**
     * Generates the thumbnail on a new thread
     */
    public final void startThumbnailTask() {
        // Exceptions from generateThumbnail are logged and swallowed, and the listener callbacks
        // run on this background thread.
        Thread bgThumbnailer = new Thread() {
            @Override
            public void run() {
                try {
                    generateThumbnail();
                } catch (Exception e) {
                    Log.e("readr", "Trouble generating file collect thumbnail", e);
                }
            }
        };
        bgThumbnailer.start();
    }

    public CollectFileInfo getFileInfo() {
        return fileInfo;
    }

    public String getInfoText() {
        if (fileInfo == null) {
            // Returns the raw JSON after a parse failure, or "" when nothing was loaded.
            return rawFileInfo == null ? "" : rawFileInfo;
        }
        return fileInfo.toString();
    }

    public Uri getUri() {
        if (fileInfo != null && fileInfo.getLink() != null) {
            return Uri.parse(fileInfo.getLink());
        }
        return null;
    }

    public int getThumbnailSize() {
        return 480;
    }

    public boolean isDownloaded() {
        return fileInfo != null && fileInfo.isUntransferred();
    }

    public void loadFromJson(String json, boolean startTask) {
        try {
            // Cleared before parsing, so rawFileInfo holds JSON only after a failure.
            rawFileInfo = null;
            fileInfo = new CollectFileInfo(json);
            fileId = fileInfo.getCrcFileId();
            // The local copy is looked up by the id taken from the parsed info.
            localFile = CrcFileUtils.getCrcFile(context, fileId);
        } catch (JSONException e) {
            Log.e("readr", "Failed to load file info\n -> " + json, e);
            fileInfo = null;
            rawFileInfo = json;
            // On failure, FAILED is reported with null info; if startTask is true the thumbnail
            // task still starts and delivers nothing, because fileInfo is null.
            onStatusChanged(ImageStatus.FAILED, null);
        }
        if (startTask) {
            startThumbnailTask();
        }
    }

    public void loadFromUri(Uri localUri, String fileId, boolean startTask, String originFileName) {
        // Cleared first, so LOADING and a possible FAILED go out with null info and are not stored
        // on the previous file's info.
        this.fileInfo = null;
        this.fileId = fileId;
        onStatusChanged(ImageStatus.LOADING, null);
        final String mime = CrcFileUtils.getMimeType(context, localUri);
        localFile = CrcFileUtils.prepareImageFile(context, localUri, fileId, fileJson, mime);
        if (localFile == null || !localFile.exists()) {
            localFile = null;
            onStatusChanged(ImageStatus.FAILED, fileInfo);
        } else {
            // The size is taken from the prepared file's length.
            fileInfo = new CollectFileInfo(fileId, localFile.length(), mime, originFileName);
            onStatusChanged(fileInfo.getStatus(), fileInfo);
        }

        if (startTask) {
            startThumbnailTask();
        }
    }

    /**
     * Three outcomes: an untransferred file reports VERIFIED without any transfer; a running
     * transfer reports the current status; otherwise a transfer is created if needed and run with
     * this object passed in, where true reports VERIFIED and false reports the info's current
     * status.
     */
    public void startTransfer() {

        if (fileInfo == null) {
            return;
        }

        if (fileInfo.isUntransferred()) {
            onStatusChanged(ImageStatus.VERIFIED, fileInfo);
        } else if (transfer != null && transfer.isRunning()) {
            onStatusChanged(fileInfo.getStatus(), fileInfo);

        } else {

            if (transfer == null) {
                transfer = BaseFileTransfer.newFileTransfer(context, fileJson, fileInfo);
            }
            if (transfer.transfer(this)) {
                onStatusChanged(ImageStatus.VERIFIED, fileInfo);
            } else {
                onStatusChanged(fileInfo.getStatus(), fileInfo);
            }
        }
    }

    @Override
    public String toString() {
        String fileText = "";

        if (fileInfo != null) {
            long fileSize;
            try {
                // A size that is not a number is logged and shown as zero.
                fileSize = Long.parseLong(fileInfo.getSize());
            } catch (Exception e) {
                fileSize = 0;
                e.printStackTrace();
            }
            // Gives size, then " - status" and " - filename", each part left out when null; the
            // text is empty when there is no info.
            fileText += Formatter.formatShortFileSize(context, fileSize);
            fileText += (fileInfo.getStatus() == null) ? "" : " - " + fileInfo.getStatus();
            String fileName = fileInfo.getFilename();
            fileText += (fileName == null) ? "" : " - " + fileName;
        }
        return fileText;
    }
}
