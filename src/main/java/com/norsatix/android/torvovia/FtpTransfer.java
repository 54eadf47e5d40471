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

import org.json.JSONObject;

/**
 * FTP adapter over BaseFileTransfer with one client per instance. connected holds the last C0
 * result and is cleared whenever the client is dropped.
 */
public class FtpTransfer extends BaseFileTransfer {
    public n6.g_2 ftpClient = null;
    public boolean connected;

    public FtpTransfer(Context context, JSONObject jSONObject, CollectFileInfo collectFileInfo) {
        super(context, jSONObject, collectFileInfo);
    }

    private boolean login() {
        // The session is reused only if all three checks hold. Otherwise any old client is
        // released through finalizeTransfer before a new one is built.
        if (this.connected && (this.ftpClient != null) && this.ftpClient.q()) {
            return true;
        }
        finalizeTransfer(false);
        try {
            this.ftpClient = new n6.g_2();
            String port = ((FtpConfig) this.config).getPort();
            // t(10000) is applied before g or h, so it is already in place when either runs.
            this.ftpClient.t(10000);
            // A missing ftp_port selects the one-argument g. A present port must be a decimal
            // integer: Integer.parseInt throws on text such as "21a", and the catch below turns
            // that into a failed login.
            if (port == null) {
                this.ftpClient.g(((FtpConfig) this.config).getServer());
            } else {
                this.ftpClient.h(((FtpConfig) this.config).getServer(), Integer.parseInt(port));
            }
            this.connected = this.ftpClient.C0(((FtpConfig) this.config).getUsername(), ((FtpConfig) this.config).getPassword());
            return this.connected;
        } catch (Exception e) {
            Log.e("readr", "FTP Login error.", e);
            this.connected = false;
            return false;
        }
    }

    /**
     * Yields the remote size as decimal text, for example "2048". It is "-1" when login fails or
     * the listing is not a single d() entry, and null when the listing throws.
     */
    private String calcRemoteHash() {
        // The "" + turns a null mime type into the text "null" before buildFileName sees it.
        String buildFileName = ((FtpConfig) this.config).buildFileName(this.crcFileInfo.getCrcFileId(), "" + this.crcFileInfo.getMimeType());
        buildFileName = (new File(((FtpConfig) this.config).getUploadPath(), buildFileName)).getPath();
        try {
            buildFileName = "" + getRemoteSize(buildFileName);
            return buildFileName;
        } catch (Exception e) {
            Log.e("readr", "FTP get size error.", e);
            return null;
        }
    }

    /**
     * Returns -1 unless login succeeds and B0 lists exactly one entry that passes d(). An empty or
     * multi-entry listing also gives -1. An IOException from B0 propagates to the caller.
     */
    public final long getRemoteSize(String str) throws IOException {
        if (login()) {
            n6.k_2[] FTPFiles = this.ftpClient.B0(str);
            if (FTPFiles.length == 1) {
                n6.k_2 FTPFile = FTPFiles[0];
                if (FTPFile.d()) {
                    return FTPFile.b();
                }
            }
        }
        return -1;
    }

    @Override
    public FtpConfig newConfig(JSONObject jSONObject) {
        return new FtpConfig(jSONObject);
    }

    @Override
    public void cancel() {
        // Unlike finalizeTransfer, this leaves ftpClient set and connected unchanged. The next
        // login then decides reuse through q().
        super.cancel();
        if (this.ftpClient != null) {
            try {
                this.ftpClient.j();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * file is the local source and file2 supplies the remote path. Returns false on any failure,
     * including a failed login, because exceptions are logged and swallowed.
     */
    public final boolean uploadFile(final File file, final File file2, final ImageLoadListener imageLoadListener) {
        boolean z2 = false;
        BufferedInputStream bufferedInputStream = null;
        try {
            if (login()) {
                // The same j0 then H0(2) sequence runs in downloadThumbnail, after every login,
                // whether the session was reused or new.
                this.ftpClient.j0();
                this.ftpClient.H0(2);
                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                if (imageLoadListener != null) {
                    p6.b_2 progressListener = new p6.b_2() {
                        @Override
                        public final void J(long j, int i, long j2) {
                            // Reports the local file length as the total on each callback and
                            // forwards only the first callback argument.
                            imageLoadListener.onImageProgress(j, file.length(), FtpTransfer.this.crcFileInfo);
                        }
                    };
                    this.ftpClient.G0(progressListener);
                }
                z2 = this.ftpClient.I0(file2.getPath(), bufferedInputStream);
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
                this.ftpClient.G0(null);
            }
            if (this.ftpClient != null) {
                this.ftpClient.i0();
            }
        }
        return z2;
    }

    @Override
    public boolean upload(ImageLoadListener imageLoadListener) {
        // Sends the locally stored file for crcFileId to the path given by getRemoteFile.
        return uploadFile(CrcFileUtils.getCrcFile(this.context, this.crcFileInfo.getCrcFileId()), getRemoteFile(), imageLoadListener);
    }

    @Override
    public boolean downloadThumbnail(File file) {
        boolean z = false;
        if (this.crcFileInfo != null) {
            File remoteFile = getRemoteFile();
            OutputStream outputStream = null;
            try {
                // FileOutputStream creates or truncates the target before login. A failed login or
                // transfer therefore still leaves an empty or partial file there while returning
                // false.
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
                if (login()) {
                    this.ftpClient.j0();
                    this.ftpClient.H0(2);
                    z = this.ftpClient.F0(remoteFile.getPath(), outputStream);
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
                    this.ftpClient.i0();
                }
            }
        }
        return z;
    }

    @Override
    public void finalizeTransfer(boolean z) {
        if (this.ftpClient != null) {
            try {
                this.ftpClient.j();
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
    public boolean sharingHandled(boolean z) {
        if (z) {
            File file = new File(((FtpConfig) this.config).getUploadPath(), this.crcFileInfo.getFilename());
            String port = ((FtpConfig) this.config).getPort();
            this.crcFileInfo.setLink(String.format(Locale.ENGLISH, "ftp://%s%s/%s", ((FtpConfig) this.config).getServer(), port == null ? "" : ":".concat(port), file.getPath()));
        }
        return z;
    }

    /**
     * Inner class that reads FTP settings from adapterDetails by fixed keys. login treats a null
     * port as absent.
     */
    public class FtpConfig extends AdapterSettings {
        public FtpConfig(JSONObject jSONObject) {
            super(jSONObject);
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
