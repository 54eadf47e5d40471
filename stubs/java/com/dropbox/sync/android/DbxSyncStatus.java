/*
 * Stand-in for com.dropbox.sync.android.DbxSyncStatus of the retired Dropbox Sync API for
 * Android, which no package registry serves. Only the members that the app calls.
 */
package com.dropbox.sync.android;

public class DbxSyncStatus {
    private final boolean inProgress;

    DbxSyncStatus(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public boolean anyInProgress() {
        return inProgress;
    }
}
