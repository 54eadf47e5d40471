/*
 * Stand-in for com.dropbox.sync.android.DbxAccountManager of the retired Dropbox Sync API for
 * Android, which no package registry serves. Only the members that the app calls.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps whether this device is linked. The real API links through Dropbox's sign-in screens and
 * keeps a local copy of the app folder in sync with the server; with no Dropbox server to reach,
 * this stand-in links a local account at once and keeps the app folder only on the device (see
 * {@link DbxFileSystem}). The link state survives restarts.
 */
public class DbxAccountManager {

    public interface AccountListener {
        void onLinkedAccountChange(DbxAccountManager manager, DbxAccount account);
    }

    private static DbxAccountManager instance;

    final Context context;
    private final SharedPreferences prefs;
    private final List<AccountListener> listeners = new ArrayList<AccountListener>();
    private DbxAccount account;

    private DbxAccountManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("dropbox_sync_stand_in", Context.MODE_PRIVATE);
        if (prefs.getBoolean("linked", false)) {
            account = new DbxAccount(this);
        }
    }

    /** The key and secret identify the app to Dropbox; the local stand-in has no use for them. */
    public static synchronized DbxAccountManager getInstance(Context appContext, String appKey, String appSecret) {
        if (instance == null) {
            instance = new DbxAccountManager(appContext.getApplicationContext());
        }
        return instance;
    }

    public synchronized DbxAccount getLinkedAccount() {
        return account;
    }

    public boolean hasLinkedAccount() {
        return getLinkedAccount() != null;
    }

    /**
     * Links the device. The real API reports the result to the activity under requestCode; here
     * the listeners are told, which is what the app's screens refresh on.
     */
    public void startLink(Activity activity, int requestCode) {
        DbxAccount linked;
        synchronized (this) {
            if (account == null) {
                account = new DbxAccount(this);
                prefs.edit().putBoolean("linked", true).apply();
            }
            linked = account;
        }
        notifyListeners(linked);
    }

    /** Unlinking drops the account and the files kept for it on the device. */
    public void unlink() {
        synchronized (this) {
            if (account == null) {
                return;
            }
            account = null;
            prefs.edit().putBoolean("linked", false).apply();
        }
        DbxFileSystem.shutDownAndDelete(this);
        notifyListeners(null);
    }

    public synchronized void addListener(AccountListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }

    File getRootDir() {
        return new File(context.getFilesDir(), "dropbox_sync");
    }

    private void notifyListeners(final DbxAccount linked) {
        final List<AccountListener> copy;
        synchronized (this) {
            copy = new ArrayList<AccountListener>(listeners);
        }
        // listeners update views, so they are called on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AccountListener l : copy) {
                    l.onLinkedAccountChange(DbxAccountManager.this, linked);
                }
            }
        });
    }
}
