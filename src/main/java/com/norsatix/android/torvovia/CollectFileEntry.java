/*
 * Pairs a file on disk with its optional CollectFileInfo metadata and a transient uploading flag,
 * derives an UploadState from them, and orders entries by last-modified time with the file name as
 * tie-breaker.
 */
package com.norsatix.android.torvovia;

import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * crc collection file entry
 *
 */
public class CollectFileEntry implements Comparable {
    /**
     * States returned by getState; REMOVABLE marks an entry that has no info at all.
     */
    public static enum UploadState {
        UPLOADED, UPLOADING, WAITING, REMOVABLE, ERROR;
    }

    public File file;
    public CollectFileInfo info;
    public boolean uploading;
    public Drawable icon;

    public CollectFileEntry(File file, CollectFileInfo info) {
        this.file = file;
        this.info = info;
    }

    /**
     * orders file entries by modification time, then by name
     */
    public int compareByModified(CollectFileEntry fileEntry) {
        // same check
        if (this == fileEntry) {
            return 0;
        }

        // null file always goes last
        if (file == null) {
            // Null files sort after entries that have a file.
            return 1;
        } else if (fileEntry.file == null) {
            return -1;
        }

        // default case
        int modifiedDelta = Long.compare(file.lastModified(), fileEntry.file.lastModified());
        // Equal timestamps fall back to comparing file names.
        if (modifiedDelta == 0) {
            return file.getName().compareTo(fileEntry.file.getName());
        }
        return modifiedDelta;
    }

    public File getFile() {
        return file;
    }

    @Override
    public int compareTo(Object obj) {
        // Callers must pass a CollectFileEntry; any other type fails the cast.
        return compareByModified((CollectFileEntry) obj);
    }

    public CollectFileInfo getInfo() {
        return info;
    }

    /**
     * Checks run in a fixed order: no info gives REMOVABLE, no transfer status gives UPLOADED, the
     * uploading flag gives UPLOADING, a missing crc file id gives ERROR, and only an info with
     * both a status and an id but no active upload is WAITING.
     */
    public UploadState getState() {
        if (info == null) {
            return UploadState.REMOVABLE;
        }

        // untransferred means no upload necessary
        if (info.isUntransferred()) {
            return UploadState.UPLOADED;
        }

        if (uploading) {
            return UploadState.UPLOADING;
        }

        // presence of a crc file id indicates waiting for upload
        if (!info.hasCrcFileId()) {
            return UploadState.ERROR;
        }
        return UploadState.WAITING;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setInfo(CollectFileInfo v) {
        info = v;
    }

    public void setUploading(boolean v) {
        uploading = v;
    }
}
