/*
 * Stand-in for com.dropbox.sync.android.DbxFile of the retired Dropbox Sync API for Android,
 * which no package registry serves. Only the members that the app calls.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An open file (or thumbnail) of the app folder. Reads and writes go to the copy on the device,
 * which is the only copy in this stand-in (see {@link DbxFileSystem}).
 */
public class DbxFile {
    private final DbxFileSystem fileSystem;
    private final DbxPath path;
    private final File local;
    private boolean closed;

    DbxFile(DbxFileSystem fileSystem, DbxPath path, File local) {
        this.fileSystem = fileSystem;
        this.path = path;
        this.local = local;
    }

    public DbxPath getPath() {
        return path;
    }

    public void close() {
        closed = true;
    }

    public DbxFileStatus getSyncStatus() throws DbxException {
        checkOpen();
        return new DbxFileStatus(local.exists(), DbxFileStatus.PendingOperation.NONE);
    }

    /** Null: there is never a newer version than the one on the device. */
    public DbxFileStatus getNewerStatus() throws DbxException {
        checkOpen();
        return null;
    }

    /** Nothing newer to move to; only checks that the file is still open. */
    public void update() throws DbxException {
        checkOpen();
    }

    public FileInputStream getReadStream() throws DbxException, IOException {
        checkOpen();
        return new FileInputStream(local);
    }

    /** Replaces the contents; the listeners of the file system are told when it is closed. */
    public FileOutputStream getWriteStream() throws DbxException, IOException {
        checkOpen();
        return new FileOutputStream(local, false) {
            @Override
            public void close() throws IOException {
                super.close();
                fileSystem.changed();
            }
        };
    }

    private void checkOpen() throws DbxException {
        if (closed || fileSystem.isShutDown()) {
            throw new DbxException("The file is closed: " + path);
        }
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
