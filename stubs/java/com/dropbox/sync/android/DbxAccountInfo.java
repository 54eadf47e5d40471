/*
 * Stand-in for com.dropbox.sync.android.DbxAccountInfo of the retired Dropbox Sync API for
 * Android, which no package registry serves. Only the members that the app calls.
 */
package com.dropbox.sync.android;

/** The account's names as the Dropbox server reports them. */
public class DbxAccountInfo {
    public final String displayName;
    public final String userName;

    public DbxAccountInfo(String displayName, String userName) {
        this.displayName = displayName;
        this.userName = userName;
    }
}
