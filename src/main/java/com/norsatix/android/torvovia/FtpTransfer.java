package com.norsatix.android.torvovia;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.json.JSONObject;

/**
 * FTP adapter over BaseFileTransfer with one client per instance. connected holds the last login
 * result and is cleared whenever the client is dropped.
 */
public class FtpTransfer extends BaseFileTransfer {
    public FTPClient ftpClient = null;
    public boolean connected;

    public FtpTransfer(Context context, JSONObject configJson, CollectFileInfo collectFileInfo) {
        super(context, configJson, collectFileInfo);
    }

    private boolean login() {
        // The session is reused only if all three checks hold. Otherwise any old client is
        // released through finalizeTransfer before a new one is built.
        if (this.connected && (this.ftpClient != null) && this.ftpClient.isConnected()) {
            return true;
        }
        finalizeTransfer(false);
        try {
            this.ftpClient = new FTPClient();
            String port = ((FtpConfig) this.config).getPort();
            // The connect timeout is set before either connect call, so it is already in place.
            this.ftpClient.setConnectTimeout(10000);
            // A missing ftp_port selects the default port. A present port must be a decimal
            // integer: Integer.parseInt throws on text such as "21a", and the catch below turns
            // that into a failed login.
            if (port == null) {
                this.ftpClient.connect(((FtpConfig) this.config).getServer());
            } else {
                this.ftpClient.connect(((FtpConfig) this.config).getServer(), Integer.parseInt(port));
            }
            this.connected = this.ftpClient.login(((FtpConfig) this.config).getUsername(), ((FtpConfig) this.config).getPassword());
            return this.connected;
        } catch (Exception e) {
            Log.e("readr", "FTP Login error.", e);
            this.connected = false;
            return false;
        }
    }

    /**
     * Yields the remote size as decimal text, for example "2048". It is "-1" when login fails or
     * the listing is not a single file entry, and null when the listing throws.
     */
    private String calcRemoteHash() {
        // The path recorded by setPreUploadFields, with the scan value applied, that the upload used.
        String remotePath = getRemoteFile().getPath();
        try {
            return "" + getRemoteSize(remotePath);
        } catch (Exception e) {
            Log.e("readr", "FTP get size error.", e);
            return null;
        }
    }

    /**
     * Returns -1 unless login succeeds and listFiles gives exactly one entry that is a file. An empty
     * or multi-entry listing also gives -1. An IOException from listFiles propagates to the caller.
     */
    public final long getRemoteSize(String remotePath) throws IOException {
        if (login()) {
            this.ftpClient.enterLocalPassiveMode();
            FTPFile[] files = this.ftpClient.listFiles(remotePath);
            if (files.length == 1) {
                FTPFile file = files[0];
                if (file.isFile()) {
                    return file.getSize();
                }
            }
        }
        return -1;
    }

    @Override
    public FtpConfig newConfig(JSONObject configJson) {
        return new FtpConfig(configJson);
    }

    @Override
    public void cancel() {
        // Unlike finalizeTransfer, this leaves ftpClient set and connected unchanged. The next
        // login then decides reuse through isConnected().
        super.cancel();
        if (this.ftpClient != null) {
            try {
                this.ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * file is the local source and remoteFile supplies the remote path. Returns false on any failure,
     * including a failed login, because exceptions are logged and swallowed.
     */
    public final boolean uploadFile(final File file, final File remoteFile, final ImageLoadListener imageLoadListener) {
        boolean stored = false;
        BufferedInputStream bufferedInputStream = null;
        try {
            if (login()) {
                // The same passive mode and binary type run in downloadThumbnail, after every login,
                // whether the session was reused or new.
                this.ftpClient.enterLocalPassiveMode();
                this.ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                if (imageLoadListener != null) {
                    CopyStreamListener progressListener = new CopyStreamListener() {
                        @Override
                        public final void bytesTransferred(CopyStreamEvent event) {
                            bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
                        }

                        @Override
                        public final void bytesTransferred(long totalBytes, int bytes, long streamSize) {
                            // Reports the local file length as the total on each callback and
                            // forwards only the first callback argument.
                            imageLoadListener.onImageProgress(totalBytes, file.length(), FtpTransfer.this.crcFileInfo);
                        }
                    };
                    this.ftpClient.setCopyStreamListener(progressListener);
                }
                stored = this.ftpClient.storeFile(remoteFile.getPath(), bufferedInputStream);
            }
        } catch (Exception e) {
            Log.e("readr", "FTP Upload error.", e);
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                }
            }
            if (imageLoadListener != null) {
                this.ftpClient.setCopyStreamListener(null);
            }
            if (this.ftpClient != null) {
                this.ftpClient.enterLocalActiveMode();
            }
        }
        return stored;
    }

    @Override
    public boolean upload(ImageLoadListener imageLoadListener) {
        // Sends the locally stored file for crcFileId to the path given by getRemoteFile.
        return uploadFile(CrcFileUtils.getCrcFile(this.context, this.crcFileInfo.getCrcFileId()), getRemoteFile(), imageLoadListener);
    }

    @Override
    public boolean downloadThumbnail(File file) {
        boolean retrieved = false;
        if (this.crcFileInfo != null) {
            File remoteFile = getRemoteFile();
            OutputStream outputStream = null;
            try {
                // FileOutputStream creates or truncates the target before login. A failed login or
                // transfer therefore still leaves an empty or partial file there while returning
                // false.
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
                if (login()) {
                    this.ftpClient.enterLocalPassiveMode();
                    this.ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    retrieved = this.ftpClient.retrieveFile(remoteFile.getPath(), outputStream);
                }
            } catch (Exception e) {
                Log.e("readr", "FTP downloadThumbnail error.", e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (this.ftpClient != null) {
                    this.ftpClient.enterLocalActiveMode();
                }
            }
        }
        return retrieved;
    }

    @Override
    public void finalizeTransfer(boolean sendEvents) {
        if (this.ftpClient != null) {
            try {
                this.ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.ftpClient = null;
            this.connected = false;
        }
    }

    @Override
    public boolean isVerifiedHashMatch(File file) {
        // Returns false when there is no file info, no stored MD5, or the local file is null or
        // missing. Otherwise the stored MD5 must equal md5File's result exactly, case included.
        if (this.crcFileInfo == null) {
            return false;
        }
        String md5 = this.crcFileInfo.getMd5();
        if (md5 == null || file == null || !file.exists()) {
            return false;
        }
        return md5.equals(CryptoUtils.md5File(file));
    }

    @Override
    public void setPreUploadFields() {
        this.crcFileInfo.setUploadPath(((FtpConfig) this.config).getUploadPath());
        this.crcFileInfo.setFilename(((FtpConfig) this.config).buildFileName(this.crcFileInfo.getCrcFileId(), this.crcFileInfo.getMimeType()));
        this.crcFileInfo.setMd5(calcLocalMD5());
        this.crcFileInfo.setTransferType("ftp");
    }

    @Override
    public boolean verifyRemotely() {
        String size = this.crcFileInfo.getSize();
        if (size == null) {
            return false;
        }
        return size.equals(calcRemoteHash());
    }

    @Override
    public boolean sharingHandled(boolean isSuccess) {
        if (isSuccess) {
            File file = getRemoteFile();
            String port = ((FtpConfig) this.config).getPort();
            this.crcFileInfo.setLink(String.format(Locale.ENGLISH, "ftp://%s%s/%s", ((FtpConfig) this.config).getServer(), port == null ? "" : ":".concat(port), file.getPath()));
        }
        return isSuccess;
    }

    /**
     * Inner class that reads FTP settings from adapterDetails by fixed keys. login treats a null
     * port as absent.
     */
    public class FtpConfig extends AdapterSettings {
        public FtpConfig(JSONObject json) {
            super(json);
        }

        public String getServer() {
            return optString(this.adapterDetails, "ftp_server");
        }

        public String getPort() {
            return optString(this.adapterDetails, "ftp_port");
        }

        public String getUsername() {
            return optString(this.adapterDetails, "ftp_username");
        }

        public String getPassword() {
            return optString(this.adapterDetails, "ftp_password");
        }
    }
}
