/*
 * Stand-in for com.dropbox.sync.android.DbxFileInfo of the retired Dropbox Sync API for Android,
 * which no package registry serves. Only the members that the app calls.
 */
package com.dropbox.sync.android;

import java.util.Date;

public class DbxFileInfo {
    public final DbxPath path;
    public final long size;
    public final Date modifiedTime;
    public final boolean thumbExists;

    DbxFileInfo(DbxPath path, long size, Date modifiedTime, boolean thumbExists) {
        this.path = path;
        this.size = size;
        this.modifiedTime = modifiedTime;
        this.thumbExists = thumbExists;
    }
}
