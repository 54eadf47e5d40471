/*
 * Stand-in for com.dropbox.sync.android.DbxPath of the retired Dropbox Sync API for Android,
 * which no package registry serves. Only the members that the app calls.
 */
package com.dropbox.sync.android;

import java.util.Locale;

/**
 * A path in the app's Dropbox folder. A path without a leading slash is taken from the root, as
 * the Sync API does; Dropbox paths compare without regard to case.
 */
public class DbxPath {
    private final String path;

    public DbxPath(String path) {
        String p = path == null ? "" : path.trim();
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        // "/a/b/" and "/a/b" name the same folder
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        this.path = p;
    }

    @Override
    public String toString() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DbxPath && ((DbxPath) o).path.toLowerCase(Locale.US).equals(path.toLowerCase(Locale.US));
    }

    @Override
    public int hashCode() {
        return path.toLowerCase(Locale.US).hashCode();
    }
}
