/*
 * Moves one file between the device and an S3 bucket for the given CollectFileInfo, using the AWS
 * SDK's TransferUtility. S3Config reads bucket, region, credentials, endpoint and access settings
 * from the adapter JSON, and createS3Client turns them into the client that the constructor wraps
 * in a TransferUtility. upload and downloadThumbnail start a transfer, keep it in currentTransfer
 * so cancel can stop it, and poll its S3TransferWatcher until it reaches a terminal state.
 * setPreUploadFields stores the local MD5, which isVerifiedHashMatch and verifyRemotely later
 * compare with a local file or the object's ETag.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;

import org.json.JSONObject;

/**
 * File transfer to and from an Amazon S3 bucket.
 */
public class S3FileTransfer extends BaseFileTransfer {

    /**
     * Getters read keys of adapterDetails through AdapterSettings.optString; only getRegion and
     * getCannedAcl supply defaults when their keys give nothing usable.
     */
    public static class S3Config extends AdapterSettings {

        public S3Config(JSONObject json) {
            super(json);
        }

        public String getAccessKeyId() {
            return AdapterSettings.optString(adapterDetails, "access_key_id");

        }

        public String getSecretAccessKey() {
            return AdapterSettings.optString(adapterDetails, "secret_access_key");
        }

        public String getRegion() {
            String r = AdapterSettings.optString(adapterDetails, "region");
            // A missing region becomes us-east-1, which createS3Client uses both for the Region
            // and for the Cognito Regions lookup.
            return r == null ? "us-east-1" : r;
        }

        public String getBucketName() {
            return AdapterSettings.optString(adapterDetails, "bucket_name");
        }

        public String getSharedLinkAccess() {
            return AdapterSettings.optString(adapterDetails, "shared_link_access");
        }

        /**
         * An S3-compatible store to use instead of the region's AWS host, e.g.
         * "http://127.0.0.1:9000".
         */
        public String getEndpoint() {
            return AdapterSettings.optString(adapterDetails, "endpoint");
        }

        public String getIdentityPoolId() {
            return AdapterSettings.optString(adapterDetails, "identity_pool_id");
        }

        /**
         * Picks the ACL in three steps: a canned_acl naming a CannedAccessControlList constant
         * exactly, e.g. "PublicRead"; otherwise a shared_link_access of "public" in any case gives
         * PublicRead; anything else gives Private.
         */
        public CannedAccessControlList getCannedAcl() {
            try {
                String acl = AdapterSettings.optString(adapterDetails, "canned_acl");
                if (acl != null) {
                    // valueOf throws for a name that isn't a constant, such as "public-read"; the
                    // catch logs it and the fallbacks below still apply.
                    return CannedAccessControlList.valueOf(acl);
                }
            } catch (Exception e) {
                Log.e("readr", "Bad canned_acl", e);
            }
            if ("public".equalsIgnoreCase(getSharedLinkAccess())) {
                return CannedAccessControlList.PublicRead;
            }
            return CannedAccessControlList.Private;
        }

    }

    /**
     * Uses Cognito identity-pool credentials when identity_pool_id is set and non-empty, otherwise
     * the configured key pair, which the anonymous AWSCredentials reads from config on every call.
     */
    public static AmazonS3Client createS3Client(Context context, final S3Config config) {
        AmazonS3Client client = null;
        Region region = Region.getRegion(config.getRegion());
        if (config.getIdentityPoolId() != null && !config.getIdentityPoolId().isEmpty()) {
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    context,
                    config.getIdentityPoolId(),
                    Regions.fromName(config.getRegion())
            );
            client = new AmazonS3Client(credentialsProvider, region);
        } else {
            AWSCredentials awsCredentials = new AWSCredentials() {
                @Override
                public String getAWSAccessKeyId() {
                    return config.getAccessKeyId();
                }

                @Override
                public String getAWSSecretKey() {
                    return config.getSecretAccessKey();
                }
            };
            client = new AmazonS3Client(awsCredentials, region);
        }
        // Such stores name the bucket in the path rather than in the host name.
        if (config.getEndpoint() != null) {
            client.setEndpoint(config.getEndpoint());
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return client;
    }

    /**
     * Registers itself as the observer's listener on construction, so callbacks start at once; as
     * an inner class it reports progress against the enclosing transfer's crcFileInfo.
     */
    public class S3TransferWatcher implements TransferListener {

        public final TransferObserver observer;
        public final ImageLoadListener listener;

        public S3TransferWatcher(TransferObserver observer, ImageLoadListener listener) {
            this.observer = observer;
            this.listener = listener;
            observer.setTransferListener(this);
        }

        /**
         * Narrows the observer's long id to the int that cancel passes to transferUtility.cancel.
         */
        public int getId() {
            long id = observer.getId();
            return (int)id;
        }


        @Override
        public void onStateChanged(int v, TransferState state) {
            ;
        }

        @Override
        public void onProgressChanged(int id, long readBytes, long totalBytes) {
            // downloadThumbnail builds its watcher with a null listener, so only uploads report
            // progress.
            if (listener != null) {
                listener.onImageProgress(readBytes, totalBytes, crcFileInfo);
            }
        }

        @Override
        public void onError(int id, Exception ex) {
            Log.e("readr", "S3Transfer error", ex);
        }


        /**
         * Every state other than the three terminal ones counts as in progress, so a paused or
         * network-waiting transfer keeps the polling loops waiting.
         */
        public boolean isInProgress() {
            TransferState state = observer.getState();
            return !(state == TransferState.COMPLETED || state == TransferState.FAILED || state == TransferState.CANCELED);
        }

        public boolean isCompleted() {
            return (observer.getState() == TransferState.COMPLETED);
        }
    }

    public final AmazonS3Client s3Client;
    /**
     * The latest transfer started by upload or downloadThumbnail; cancel reads its id.
     */
    public S3TransferWatcher currentTransfer;
    public final TransferUtility transferUtility;

    public S3FileTransfer(Context context, JSONObject json, CollectFileInfo crcFileInfo) {
        super(context, json, crcFileInfo);
        this.s3Client = createS3Client(context, (S3Config) config);
        this.transferUtility = (s3Client == null ? null :
                TransferUtility.builder()
                .s3Client(s3Client)
                .context(context)
                .build());
    }

    @Override
    public S3Config newConfig(JSONObject json) {
        return new S3Config(json);
    }

    @Override
    public void cancel() {
        super.cancel();
        if (currentTransfer != null && transferUtility != null) {
            transferUtility.cancel(currentTransfer.getId());
        }
    }

    /**
     * Downloads the object at getKey() into tmpFile and blocks the calling thread, polling every
     * 100 ms, until the transfer ends; true only if it ended COMPLETED. Without crcFileInfo, or on
     * any exception, the result is false.
     */
    @Override
    public boolean downloadThumbnail(File tmpFile) {
        if (crcFileInfo != null) {
            try {
                TransferObserver observer = transferUtility.download(((S3Config) config).getBucketName(), getKey(), tmpFile);
                currentTransfer = new S3TransferWatcher(observer, null);
                while (currentTransfer.isInProgress()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt is only printed; polling continues until a terminal state.
                        e.printStackTrace();
                    }
                }    
                return currentTransfer.isCompleted();
            } catch (Exception e) {
                Log.e("readr", "AWS S3 downloadThumbnail trouble", e);
            }
        }
        return false;
    }

    /**
     * True only when a stored MD5 exists, tmpFile exists, and CryptoUtils.md5File of it equals the
     * stored string exactly, so both must use the same case.
     */
    @Override
    public boolean isVerifiedHashMatch(File tmpFile) {
        if (crcFileInfo != null) {
            String crcMd5 = crcFileInfo.getMd5();
            if (crcMd5 != null && tmpFile != null && tmpFile.exists()) {
                String calcMd5 = CryptoUtils.md5File(tmpFile);
                return crcMd5.equals(calcMd5);
            }
        }
        return false;
    }

    /**
     * Records upload path, a file name built from the crc file id and MIME type, the local MD5 and
     * the "s3" transfer type on crcFileInfo; verifyRemotely returns false if no MD5 is stored.
     */
    @Override
    public void setPreUploadFields() {
        crcFileInfo.setUploadPath(((S3Config) config).getUploadPath());
        crcFileInfo.setFilename(((S3Config) config).buildFileName(crcFileInfo.getCrcFileId(), crcFileInfo.getMimeType()));
        crcFileInfo.setMd5(calcLocalMD5());
        crcFileInfo.setTransferType("s3");
    }

    /**
     * Only after a successful upload with any shared_link_access value set is the object's URL
     * stored as the link; ok passes through unchanged.
     */
    @Override
    public boolean sharingHandled(boolean ok) {
        if (ok && ((S3Config) config).getSharedLinkAccess() != null) {
            crcFileInfo.setLink(s3Client.getUrl(((S3Config) config).getBucketName(), getKey()).toString());
        }
        return ok;
    }

    /**
     * Uploads the local crc file to getKey() with its MIME type as Content-Type and the ACL from
     * getCannedAcl, forwards progress to imgLoad, and blocks with the same 100 ms polling as
     * downloadThumbnail; an exception gives false.
     */
    @Override
    public boolean upload(ImageLoadListener imgLoad) {
        File f = CrcFileUtils.getCrcFile(context, crcFileInfo.getCrcFileId());
        String key = getKey();
        try {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType(crcFileInfo.getMimeType());
            TransferObserver observer = transferUtility.upload(((S3Config) config).getBucketName(), key, f, metadata, ((S3Config) config).getCannedAcl());
            currentTransfer = new S3TransferWatcher(observer, imgLoad);
            while (currentTransfer.isInProgress()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return currentTransfer.isCompleted();
        } catch (Exception e) {
            Log.e("readr", "AWS S3 Upload trouble", e);
        }
        return false;
    }

    /**
     * Drops one leading slash from the remote path, so "/photos/a.jpg" becomes the key
     * "photos/a.jpg"; a path without one is used as is.
     */
    public String getKey() {
        String r = getRemoteFile().getPath();
        if (r.startsWith("/")) {
            r = r.substring(1);
        }
        return r;
    }

    /**
     * Checks existence first so a missing object yields null; any error also yields null. The
     * object is closed in finally because getObject opens its content stream.
     */
    private String calcRemoteHash() {
        try {
            String key = getKey();
            boolean exists = s3Client.doesObjectExist(((S3Config) config).getBucketName(), key);
            if (exists) {
                GetObjectRequest r = new GetObjectRequest(((S3Config) config).getBucketName(), key);
                S3Object obj = s3Client.getObject(r);
                try {
                    // S3 reports the MD5 of a single-part upload, in hex, as the object's ETag;
                    // Content-MD5 is not sent back on a GET.
                    String contentMd5 = obj.getObjectMetadata().getETag();
                    return contentMd5;
                } finally {
                    obj.close();
                }
            }
        } catch (Exception e) {
            Log.e("readr", "AWS S3 calc remote hash error.", e);
        }
        return null;
    }

    /**
     * Case-sensitive comparison of the stored MD5 with the remote ETag; a missing object or failed
     * lookup gives null and so false.
     */
    @Override
    public boolean verifyRemotely() {
        String crcMd5 = crcFileInfo.getMd5();
        if (crcMd5 == null) {
            return false;
        }
        String calcMd5 = calcRemoteHash();
        return crcMd5.equals(calcMd5);
    }
    
}
