/*
 * Stand-in for com.dropbox.sync.android.DbxFileStatus of the retired Dropbox Sync API for
 * Android, which no package registry serves. Only the members that the app calls.
 */
package com.dropbox.sync.android;

public class DbxFileStatus {

    /** What the file still waits for; the device-only stand-in never waits. */
    public enum PendingOperation {
        NONE
    }

    public final boolean isCached;
    public final PendingOperation pending;

    DbxFileStatus(boolean isCached, PendingOperation pending) {
        this.isCached = isCached;
        this.pending = pending;
    }
}
