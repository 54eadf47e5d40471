/*
 * Moves one file to and from an SFTP server with JSch and checks it by hash. The constructor
 * connects at once. upload, downloadThumbnail and the remote hash each call ensureConnected first
 * and closeChannels in a finally block, which also drops the session, so every later operation
 * reconnects. setPreUploadFields must run before upload and verifyRemotely, since it records the
 * remote folder, file name and local MD5 they use. SftpConfig reads server, login, key and sharing
 * settings.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.util.Log;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;

public class SftpFileTransfer extends BaseFileTransfer {
    /**
     * connect fills channel and sftpChannel with the same SFTP channel; execChannel is opened only
     * for the remote hash command.
     */
    public Channel channel = null;
    public ChannelSftp sftpChannel = null;
    public ChannelExec execChannel = null;
    public JSch jsch;
    public Session session;

    public SftpFileTransfer(Context context, JSONObject jObj, CollectFileInfo fileInfo) {
        super(context, jObj, fileInfo);
        // initialize JSch and shared session state
        session = connect();
    }

    @Override
    public boolean upload(final ImageLoadListener listener) {
        File file = CrcFileUtils.getCrcFile(context, crcFileInfo.getCrcFileId());
        try {
            ensureConnected();
            sftpChannel.cd(crcFileInfo.getUploadPath());
            SftpProgressMonitor progressMonitor = null;
            if (listener != null) {
                 // Reports the running total of bytes sent against the size given to init.
                 progressMonitor = new SftpProgressMonitor() {

                    long max;
                    long transferred;

                    @Override
                    public void init(int op, java.lang.String src, java.lang.String dest, long max) {
                        this.max = max;
                    }

                    @Override
                    public boolean count(long count) {
                        transferred += count;
                        listener.onImageProgress(transferred, max, crcFileInfo);
                        return true;// if you want to interrup, return false
                    }

                    @Override
                    public void end() {
                    }

                }; 
            }
            // The stream is closed in its own finally even when put fails; the outer finally then
            // closes the channels and the session.
            InputStream in = new FileInputStream(file);
            try {
                sftpChannel.put(in, crcFileInfo.getFilename(), progressMonitor);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e("readr", "Trouble in SFTP upload", e);
            return false;
        } finally {
            closeChannels();
        }
        return true;
    }

    /**
     * Disconnects every channel and the session itself, so the next operation depends on
     * ensureConnected to reconnect.
     */
    public final void closeChannels() {
        if (sftpChannel != null) {
            sftpChannel.disconnect();
            sftpChannel.exit();
        }
        if (channel != null) channel.disconnect();
        if (session != null) session.disconnect();
        if (execChannel != null) execChannel.disconnect();
    }

    /**
     * Null or empty gives the default 22, and "2222" gives 2222. A non-numeric value throws
     * NumberFormatException, which connect catches and logs.
     */
    public final int parsePort(String p) {
        int port = 22;
        if (p != null && !p.isEmpty()) port = Integer.parseInt(p);
        return port;
    }

    /**
     * Starts a fresh JSch instance and stores session, channel and sftpChannel in the fields as
     * well as returning the session. Any failure is only logged. The session field may then be
     * unconnected or keep its earlier value, and the channel fields may also keep earlier values.
     */
    public final Session connect() {
        jsch = new JSch();
        try {
            String keyFile = getConfig().getKeyFile();
            if (keyFile == null || keyFile.trim().equals("")) {
                // Login with password only
                String pwd = getConfig().getPassword();
                session = jsch.getSession(getConfig().getUsername(), getConfig().getServer(), parsePort(getConfig().getPort()));
                // The password is set only when it is non-empty, so an empty value connects
                // without one.
                if (pwd != null && !pwd.equals("")) {
                    session.setPassword(pwd);
                }
            } else {
                // Login with key file
                String keyPhrase = getConfig().getKeyPassphrase();

                // A null passphrase stays null; otherwise its bytes in the platform default
                // charset are passed on.
                byte[] phrase = null;
                if (keyPhrase == null) {
                    phrase = null;
                } else {
                    phrase = keyPhrase.getBytes();
                }
                // The sftp_key setting holds the private key text itself, not a path. Its bytes go
                // to addIdentity with no public key.
                jsch.addIdentity("id_rsa", keyFile.getBytes(), null, phrase);
                session = jsch.getSession(getConfig().getUsername(), getConfig().getServer(), parsePort(getConfig().getPort()));
            }
            Properties config = new java.util.Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect();
            channel = session.openChannel("sftp");
            channel.connect();
            sftpChannel = (ChannelSftp) channel;
        } catch (Exception e) {
            Log.e("readr", "SFTP JSCH Initialization error", e);
        }
        return session;
    }

    @Override
    public void cancel() {
        // Only the SFTP channel is disconnected here, after the base cancel; a failure is logged
        // and not rethrown.
        super.cancel();
        if(sftpChannel != null) {
            try {
                sftpChannel.disconnect();
            } catch (Exception e) {
                Log.e("readr", "Trouble in SFTP cancel", e);
            }
        }
    }

    @Override
    public boolean downloadThumbnail(File file) {
        boolean isSuccess;

        // Without file info nothing is fetched and false is returned. Otherwise the remote file in
        // the upload folder is copied into the given local file.
        if (crcFileInfo != null) {
            try {
                ensureConnected();
                sftpChannel.cd(crcFileInfo.getUploadPath());

                InputStream in = sftpChannel.get(crcFileInfo.getFilename());
                OutputStream out = new FileOutputStream(file);
                IoUtils.StreamCopier.copy(in, out);
                isSuccess = true;
            } catch (Exception e) {
                Log.e("readr", "Download error" + e.toString());
                isSuccess = false;
            } finally {
                closeChannels();
            }
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Reconnects when the session or one of its channels has dropped.
     */
    public final synchronized void ensureConnected() {
        // A drop in any one of the session and the two channels triggers a full new connect,
        // rather than reopening only the lost part.
        if (!session.isConnected() || !channel.isConnected() || !sftpChannel.isConnected()) {
            session = connect();
        }
    }

    @Override
    public SftpConfig newConfig(JSONObject jObj) {
        return new SftpConfig(jObj);
    }

    @Override
    public void setPreUploadFields() {
        crcFileInfo.setUploadPath(getConfig().getUploadPath());
        crcFileInfo.setFilename(getConfig().buildFileName(crcFileInfo.getCrcFileId(), crcFileInfo.getMimeType()));
        // The MD5 recorded here is what verifyRemotely later compares with the server's hash.
        crcFileInfo.setMd5(calcLocalMD5());
        crcFileInfo.setTransferType("sftp");
    }

    @Override
    public boolean sharingHandled(boolean shareEnabled) {
        // A link is set only when sharing is enabled and access is public, ignoring case; the
        // return value is shareEnabled either way. With no port the host is followed directly by
        // the path, and the protocol defaults to https.
        if (shareEnabled && getConfig().getSharedLinkAccess() != null) {
            if ("public".equalsIgnoreCase(getConfig().getSharedLinkAccess())) {
                File file = getRemoteFile();
                String p = getConfig().getPort();
                String link = String.format(Locale.ENGLISH, getConfig().getShareProtocol() + "://%s%s/%s",
                        getConfig().getServer(), p == null ? "" : ":" + p, file.getPath());
                crcFileInfo.setLink(link);
            }
        }
        return shareEnabled;
    }

    @Override
    public boolean verifyRemotely() {
        String check = crcFileInfo.getMd5();
        // No local MD5 gives false without contacting the server. A failed remote hash returns
        // null, which also compares false.
        if (check == null) return false;
        return check.equals(calcRemoteHash());
    }

    private String calcRemoteHash() {
        try {
            ensureConnected();
            execChannel = (ChannelExec) session.openChannel("exec");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            execChannel.setOutputStream(baos);
            execChannel.setInputStream(new ByteArrayInputStream(new byte[0]));
            // Single-quote the remote path so the shell takes it literally.
            String command = "md5sum '" + getRemoteFile().getPath().replace("'", "'\\''") + "'| cut -d ' ' -f 1";
            // Each quote inside the path becomes '\'' which ends the quoted text, adds an escaped
            // quote and reopens it, so a'b becomes 'a'\''b'. cut then keeps the first
            // space-separated field, which is the hash.
            execChannel.setCommand(command);
            execChannel.connect();
            // Polls until the remote command closes its channel, so all of its output is in baos
            // before it is read.
            while (!execChannel.isClosed()) {
            }
            // md5sum ends its line with a newline, which the stored hash lacks.
            return baos.toString().trim();
        } catch (Exception e) {
            Log.e("readr", "Trouble in SFTP remote hash", e);
        } finally {
            closeChannels();
        }
        return null;
    }

    private SftpConfig getConfig() {
        return (SftpConfig)config;
    }

    /**
     * Each getter reads one key from the adapter details. Only getShareProtocol supplies a
     * default, which is https when its value is null.
     */
    public static class SftpConfig extends AdapterSettings {
        public SftpConfig(JSONObject json) {
            super(json);
        }

        public String getServer() {
            return optString(adapterDetails, "sftp_server");
        }

        public String getPort() {
            return optString(adapterDetails, "sftp_port");
        }

        public String getUsername() {
            return optString(adapterDetails, "sftp_username");
        }

        public String getPassword() {
            return optString(adapterDetails, "sftp_password");
        }

        public String getKeyFile() {
            return optString(adapterDetails, "sftp_key");
        }


        public String getKeyPassphrase() {
            return optString(adapterDetails, "sftp_key_phrase");
        }

        public String getShareProtocol() {
            String protocol = optString(adapterDetails, "share_protocol");
            return protocol == null ? "https" : protocol;
        }

        public String getSharedLinkAccess() {
            return optString(adapterDetails, "shared_link_access");
        }

    }
}
