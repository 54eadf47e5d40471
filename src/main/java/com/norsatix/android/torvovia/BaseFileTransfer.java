package com.norsatix.android.torvovia;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

/**
 * Common part of the file-collect upload backends. A transfer records the backend's fields in the
 * file info, uploads the local copy, checks the remote copy against it, and lets the backend add a
 * share link. On success the transfer status is removed from the file info, which from then on
 * reads as VERIFIED (see {@link CollectFileInfo#markBlocked()}); on failure it reads FAILED.
 */
public abstract class BaseFileTransfer implements Transferable {

    public final Context context;
    public final AdapterSettings config;
    public final CollectFileInfo crcFileInfo;
    /**
     * True while transfer() runs; cancel() clears it so the backends' copy loops stop early.
     */
    public volatile boolean running;

    public BaseFileTransfer(Context context, JSONObject configJson, CollectFileInfo crcFileInfo) {
        this.context = context;
        this.crcFileInfo = crcFileInfo;
        this.config = newConfig(configJson);
    }

    /**
     * Picks the backend named by the question config's "adapter_type". The names are the transfer
     * types that the backends record; any other type is kept in a local folder.
     */
    public static BaseFileTransfer newFileTransfer(Context context, JSONObject configJson, CollectFileInfo crcFileInfo) {
        String adapterType = AdapterSettings.getAdapterType(configJson);
        if ("dropbox".equalsIgnoreCase(adapterType)) {
            return new DropboxUploader(context, configJson, crcFileInfo);
        } else if ("google".equalsIgnoreCase(adapterType)) {
            return new GoogleDriveProvider(context, configJson, crcFileInfo);
        } else if ("s3".equalsIgnoreCase(adapterType)) {
            return new S3FileTransfer(context, configJson, crcFileInfo);
        } else if ("ftp".equalsIgnoreCase(adapterType)) {
            return new FtpTransfer(context, configJson, crcFileInfo);
        } else if ("sftp".equalsIgnoreCase(adapterType)) {
            return new SftpFileTransfer(context, configJson, crcFileInfo);
        }
        return new GenericFileTransfer(context, configJson, crcFileInfo);
    }

    /**
     * Builds the backend's settings from the question config; called by the constructor, before
     * the subclass's own fields are set.
     */
    public abstract AdapterSettings newConfig(JSONObject configJson);

    /**
     * Records upload path, file name, local hash and transfer type in the file info.
     */
    public abstract void setPreUploadFields();

    public abstract boolean upload(ImageLoadListener listener);

    /**
     * True when the remote copy matches the hash recorded by setPreUploadFields.
     */
    public abstract boolean verifyRemotely();

    /**
     * Given the upload result, adds the share link where the backend is set up for one; returns
     * the final result.
     */
    public abstract boolean sharingHandled(boolean isSuccess);

    /**
     * Releases what the backend holds after a transfer (sendEvents true), or before it reconnects
     * (false).
     */
    public void finalizeTransfer(boolean sendEvents) {
    }

    @Override
    public boolean transfer(ImageLoadListener listener) {
        running = true;
        boolean success = false;
        try {
            notifyStatus(ImageLoadListener.ImageStatus.TRANSFERRING, listener);
            setPreUploadFields();
            success = upload(listener) && isRunning() && verifyRemotely();
            success = sharingHandled(success);
        } catch (Exception e) {
            Log.e("readr", "File collect transfer error.", e);
            TorvoVia.logException("file_collect_transfer_exception", e);
            success = false;
        } finally {
            finalizeTransfer(true);
            running = false;
        }

        if (success) {
            crcFileInfo.markBlocked();
            notifyStatus(ImageLoadListener.ImageStatus.VERIFIED, listener);
        } else {
            notifyStatus(ImageLoadListener.ImageStatus.FAILED, listener);
        }
        return success;
    }

    public final void notifyStatus(ImageLoadListener.ImageStatus status, ImageLoadListener listener) {
        // VERIFIED is never stored: a finished file has no status at all.
        if (status != ImageLoadListener.ImageStatus.VERIFIED) {
            crcFileInfo.setTransferStatus(status.toString());
        }
        if (listener != null) {
            listener.onStatusChanged(status, crcFileInfo);
        }
    }

    /**
     * The backends without a remote download keep no thumbnail source besides the local file.
     */
    @Override
    public boolean downloadThumbnail(File thumbnail) {
        return false;
    }

    @Override
    public boolean isVerifiedHashMatch(File fullImage) {
        String md5 = crcFileInfo == null ? null : crcFileInfo.getMd5();
        if (md5 == null || fullImage == null || !fullImage.exists()) {
            return false;
        }
        return md5.equals(CryptoUtils.md5File(fullImage));
    }

    @Override
    public void cancel() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * MD5 of the local copy of the file, or null when it is missing.
     */
    public final String calcLocalMD5() {
        File localFile = CrcFileUtils.getCrcFile(context, crcFileInfo.getCrcFileId());
        return localFile == null || !localFile.exists() ? null : CryptoUtils.md5File(localFile);
    }

    /**
     * The remote path recorded by setPreUploadFields: upload path (scan value applied) plus file
     * name.
     */
    public final File getRemoteFile() {
        return new File(crcFileInfo.getUploadPath(), crcFileInfo.getFilename());
    }
}
