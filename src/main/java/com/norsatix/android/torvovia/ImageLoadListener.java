package com.norsatix.android.torvovia;

import android.graphics.Bitmap;

/**
 * Callback for image load events.
 */
public interface ImageLoadListener {

    /**
     * Image load status.
     */
    enum ImageStatus {
        /**
         * Values reported through onStatusChanged. Reordering them changes their ordinals, which
         * would affect any code that relies on ordinal().
         */
        LOADING,
        PENDING,
        TRANSFERRING,
        FAILED,
        VERIFIED,
        UNKNOWN_STATUS
    }

    /**
     * Notify listeners that the specified image has finished loading and is ready to display.
     */
    void onImageLoaded(Bitmap result, CollectFileInfo blobInfo);

    /**
     * Notify listeners of a status change for a particular bitmap.
     */
    void onStatusChanged(ImageLoadListener.ImageStatus status, CollectFileInfo blobInfo);

    /**
     * Notify listeners of download progress for a particular bitmap.
     */
    void onImageProgress(long downloaded, long total, CollectFileInfo blobInfo);
}
