/*
 * Runs the file transfer steps against Google Drive: naming and hashing the local capture,
 * uploading it, checking the remote copy, downloading it and optionally sharing it publicly. Each
 * remote call is a DriveAction subclass built around this provider, which the caller runs before
 * rethrowing any exception the action recorded. All actions share the drive client and
 * crcFileInfo, and uploads and lookups write the Drive id into crcFileInfo, which download and
 * permission calls then need. Uploads run on a private executor as an UploadTask, which either
 * updates an existing same-named file or creates a new one.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.util.Log;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class GoogleDriveProvider extends BaseFileTransfer {
    private Drive drive;
    /**
     * Last file fetched by calcRemoteHash; verifyRemotely reads it right after that call to fill
     * in a missing Drive id.
     */
    private File remoteFile;
    /**
     * Future of the running UploadTask, kept so cancel() can interrupt it.
     */
    private Future uploadFuture;
    private ExecutorService executor;

    public GoogleDriveProvider(Context c, JSONObject configJson, CollectFileInfo infoTemp) {
        super(c, configJson, infoTemp);
         // The client is built with the token resolved at construction;
         // DriveAction.accessTokenUpdated replaces it later.
         drive = createDriveService(((ScannerSettings) config).resolveAccessToken());
    }

    Drive getDrive() {
        return drive;
    }

    String getFields() {
        return buildFields();
    }

    private String calcRemoteHash() {
        remoteFile = fetchRemoteFile();
        return remoteFile != null ? remoteFile.getMd5Checksum() : null;
    }

    @Override
    public void cancel() {
        super.cancel();
        if (uploadFuture != null) {
            // Passing true also interrupts the thread running the upload, not just marks the
            // future cancelled.
            uploadFuture.cancel(true);
        }
        shutDownExecutor();
    }

    @Override
    public boolean downloadThumbnail(java.io.File localFile) {
        if (crcFileInfo != null) {
            try {
                // The action downloads by id, so crcFileInfo must already hold a Drive id.
                CRCollectFileTokenAction action = new DownloadFileAction(this, localFile);
                action.run();
                // The action stores its failure in its exception field, so it is rethrown here to
                // reach the log below and make the method return false.
                if (action.exception != null) throw action.exception;
                return true;
            } catch (Exception e) {
                Log.e("readr", "GoogleDrive Download Exception", e);
            }
        }
        return false;
    }

    private boolean createFile(final ImageLoadListener listener, FileContent newFileContent) {
        boolean successful = true;
        File file = new File()
                .setParents(Collections.singletonList(getUploadFolderId()))
                .setMimeType(crcFileInfo.getMimeType())
                .setName(crcFileInfo.getFilename());
        try {
            CRCollectFileTokenAction action = new CreateFileAction(this, file, newFileContent, listener);
            action.run();
            if (action.exception != null) throw action.exception;
        } catch (Exception e) {
            Log.e("readr", "GoogleDrive Upload Exception", e);
            successful = false;
        } finally {
            // The executor is shut down whether the upload succeeded or failed.
            shutDownExecutor();
        }
        return successful;
    }

    public String getUploadFolderId() {
        // A missing or empty folder id maps to "root", Drive's alias for the top of My Drive.
        if (((ScannerSettings) config).getFolderId() == null || ((ScannerSettings) config).getFolderId().isEmpty()) {
            return "root";
        }
        return ((ScannerSettings) config).getFolderId();
    }

    private String buildFields() {
        // Example: with public sharing on, this yields
        // id,name,mimeType,md5Checksum,webContentLink, and the last field is the link that
        // sharingHandled stores.
        return "id,name,mimeType,md5Checksum" + (((ScannerSettings) config).isPublicShare()? ",webContentLink":"");
    }

    private File fetchRemoteFile() {
        if (crcFileInfo != null) {
            try {
                CRCollectFileTokenAction action = new FetchFileAction(this);
                action.run();
                // A found file is returned before the exception is checked, so a recorded
                // exception only matters when nothing was found; an unmatched search also ends in
                // null.
                if (action.returnValue != null) return (File)action.returnValue;
                if (action.exception != null) throw action.exception;
            } catch (Exception e) {
                Log.e("readr", "Trouble with G-Drive getFileSummary()", e);
            }
        }
        return null;
    }

    private Drive createDriveService(String accessToken) {
        // The same credential is set as the request initializer so each request carries the access
        // token.
        GoogleCredential credential = new GoogleCredential().setAccessToken(accessToken);
        NetHttpTransport httpTransport = new NetHttpTransport();
        GsonFactory jsonFactory = new GsonFactory();
        Drive.Builder builder = new Drive.Builder(httpTransport, jsonFactory, credential)
                .setHttpRequestInitializer(credential);
        // A configured endpoint takes the place of Google's API root.
        if (((ScannerSettings) config).getEndpoint() != null) {
            builder.setRootUrl(((ScannerSettings) config).getEndpoint());
        }
        return builder.build();
    }

    private boolean updateFile(ImageLoadListener listener, FileContent updateFileContent, String fileId) {
        boolean successful = true;
        File file = new File()
                .setName(crcFileInfo.getFilename())
                .setMimeType(crcFileInfo.getMimeType());
        try {
            CRCollectFileTokenAction action = new UpdateFileAction(this, fileId, file, updateFileContent, listener);
            action.run();
            if (action.exception != null) throw action.exception;
        } catch (Exception e) {
            Log.e("readr", "GoogleDrive update Exception", e);
            successful = false;
        } finally {
            shutDownExecutor();
        }
        return successful;
    }


    @Override
    public void setPreUploadFields() {
        crcFileInfo.setUploadPath(((ScannerSettings) config).getUploadPath());
        // The filename comes from the capture id and MIME type, and name lookups search for it.
        // The MD5 set next is what uploads and verifyRemotely compare against.
        crcFileInfo.setFilename(((ScannerSettings) config).buildFileName(crcFileInfo.getCrcFileId(), crcFileInfo.getMimeType()));
        crcFileInfo.setMd5(calcLocalMD5());
        crcFileInfo.setTransferType("google");
    }

    @Override
    public boolean sharingHandled(boolean isSharingOn) {
        // The result is false when sharing is off and true when it is on without public sharing.
        // With public sharing it is true unless that step fails.
        boolean managedSharing = isSharingOn;
        if (isSharingOn && ((ScannerSettings) config).isPublicShare()) {
            try {
                Permission newPermissions = new Permission()
                        .setType("anyone")
                        .setRole("reader");
                // Grants read access to anyone on the Drive id that an earlier upload or lookup
                // stored in crcFileInfo.
                CRCollectFileTokenAction action = new PermissionAction(this, newPermissions);
                action.run();
                if (action.exception != null) throw action.exception;
                // Fetched again because the webContentLink is read from the remote metadata after
                // the permission is added.
                File updatedFile = fetchRemoteFile();
                crcFileInfo.setLink(updatedFile != null ? updatedFile.getWebContentLink() : null);
            } catch (Exception e) {
                managedSharing = false;
            }
        }
        return managedSharing;
    }

    private void shutDownExecutor() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    @Override
    public boolean upload(final ImageLoadListener listener) {
        java.io.File mediaFile = CrcFileUtils.getCrcFile(context, crcFileInfo.getCrcFileId());
        FileContent newFileContent = new FileContent(crcFileInfo.getMimeType(), mediaFile);
        // Looked up before the task is queued so UploadTask can choose between update and create.
        File fromWhichToUpdate = fetchRemoteFile();
        // A fresh executor for each upload; createFile and updateFile shut it down when they
        // finish.
        executor = Executors.newCachedThreadPool();
        uploadFuture = executor.submit(new UploadTask(fromWhichToUpdate, newFileContent, listener));

        try {
            // Blocks until the task returns; a cancel() during the wait makes get() throw, so the
            // method returns false.
            return (Boolean) uploadFuture.get();
        } catch(Exception e) {
            Log.e("readr", "GoogleDrive File Upload Exception", e);
            return false;
        }
    }

    @Override
    public boolean verifyRemotely() {
        boolean isVerified = false;
        String localHash = crcFileInfo.getMd5();
        if (localHash == null) {
            return false;
        }
        // calcRemoteHash also sets remoteFile, which the next step reads, so this call must come
        // first.
        String remoteHash = calcRemoteHash();
        // Only fills in a Drive id that is missing; an id already stored is kept.
        if (remoteFile != null && crcFileInfo != null && crcFileInfo.getStorageFileId() == null) {
            crcFileInfo.setStorageFileId(remoteFile.getId());
        }
        // A null remote hash, e.g. when no remote file was found, never equals the local hash, so
        // the result stays false.
        if (localHash.equals(remoteHash)) {
            isVerified = true;
        }
        return isVerified;
    }

    @Override
    public ScannerSettings newConfig(JSONObject json) {
        return new ScannerSettings(json);
    }

    private class UploadTask implements Callable {
        private final File file;
        private final FileContent content;
        private final ImageLoadListener listener;

        public UploadTask(File file, FileContent content, ImageLoadListener listener) {
            this.file = file;
            this.content = content;
            this.listener = listener;
        }

        public Boolean call() {
            // A fetched file is updated only if its name equals the current filename. A file found
            // by a stored id under another name, or no file at all, leads to creating a new one.
            if (file != null && file.getName().equals(crcFileInfo.getFilename())) {
                return updateFile(listener, content, file.getId());
            } else {
                return createFile(listener, content);
            }
        }
    }

    abstract class DriveAction extends CRCollectFileTokenAction {

        /**
         * Rebuilds the shared client with a newly resolved token, so every getDrive() call after
         * this uses it.
         */
        public void accessTokenUpdated() { drive = createDriveService(getConfig().resolveAccessToken()); }

        public ScannerSettings getConfig() { return (ScannerSettings) GoogleDriveProvider.this.config; }

        public boolean isAuthenticationFailure(Exception e) {
            // Only a GoogleJsonResponseException with code 401 counts as an authentication failure. Any other code or
            // exception type does not.
            return e instanceof GoogleJsonResponseException && ((GoogleJsonResponseException)e).getDetails().getCode() == 401;
        }
    }
}
