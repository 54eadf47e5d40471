/*
 * Stand-in for com.dropbox.sync.android.DbxException of the retired Dropbox Sync API for Android,
 * which no package registry serves. Only the members that the app calls.
 */
package com.dropbox.sync.android;

public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }

    public DbxException(String message, Throwable cause) {
        super(message, cause);
    }

    /** No linked account, or the account was unlinked. */
    public static class Unauthorized extends DbxException {
        public Unauthorized(String message) {
            super(message);
        }
    }
}
