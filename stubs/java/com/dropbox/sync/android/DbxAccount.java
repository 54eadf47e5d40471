/*
 * Stand-in for com.dropbox.sync.android.DbxAccount of the retired Dropbox Sync API for Android,
 * which no package registry serves. Only the members that the app calls.
 */
package com.dropbox.sync.android;

/**
 * The account linked through {@link DbxAccountManager}. The names of an account come from the
 * Dropbox server; this stand-in has none to ask, so it reports no account info, as the real API
 * does until the server has answered.
 */
public class DbxAccount {
    final DbxAccountManager manager;

    DbxAccount(DbxAccountManager manager) {
        this.manager = manager;
    }

    public boolean isLinked() {
        return manager.getLinkedAccount() == this;
    }

    public DbxAccountInfo getAccountInfo() {
        return null;
    }
}
