/*
 * Stand-in for com.dropbox.sync.android.DbxFileSystem of the retired Dropbox Sync API for
 * Android, which no package registry serves. Only the members that the app calls.
 */
package com.dropbox.sync.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The linked account's app folder. The real API keeps a cached copy on the device and syncs it
 * with the Dropbox server; this stand-in keeps the folder only on the device (under the app's
 * files directory), so every file is cached and nothing is ever waiting to sync. A share link
 * is the file's own URL on the device.
 */
public class DbxFileSystem {

    public interface SyncStatusListener {
        void onSyncStatusChange(DbxFileSystem fileSystem);
    }

    /** Thumbnail sizes, as bounding boxes in pixels. */
    public enum ThumbSize {
        M(128, 128);

        public final int width;
        public final int height;

        ThumbSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum ThumbFormat {
        JPG
    }

    private static DbxFileSystem current;

    final DbxAccount account;
    final File root;
    final File thumbRoot;
    private boolean shutDown;
    private final List<SyncStatusListener> listeners = new ArrayList<SyncStatusListener>();

    private DbxFileSystem(DbxAccount account) {
        this.account = account;
        this.root = account.manager.getRootDir();
        this.thumbRoot = new File(account.manager.context.getCacheDir(), "dropbox_sync_thumbs");
        root.mkdirs();
    }

    public static synchronized DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
        if (account == null || !account.isLinked()) {
            throw new DbxException.Unauthorized("No linked Dropbox account.");
        }
        if (current == null || current.shutDown || current.account != account) {
            current = new DbxFileSystem(account);
        }
        return current;
    }

    static synchronized void shutDownAndDelete(DbxAccountManager manager) {
        if (current != null) {
            current.shutDown = true;
            current = null;
        }
        deleteTree(manager.getRootDir());
    }

    public boolean isShutDown() {
        return shutDown;
    }

    public boolean exists(DbxPath path) throws DbxException {
        return localFile(path).exists();
    }

    public DbxFile open(DbxPath path) throws DbxException {
        File f = localFile(path);
        if (!f.isFile()) {
            throw new DbxException("No such file: " + path);
        }
        return new DbxFile(this, path, f);
    }

    /** Creates an empty file; its parent folders are made as needed. */
    public DbxFile create(DbxPath path) throws DbxException {
        File f = localFile(path);
        try {
            f.getParentFile().mkdirs();
            if (!f.createNewFile()) {
                throw new DbxException("File exists: " + path);
            }
        } catch (IOException e) {
            throw new DbxException("Cannot create " + path, e);
        }
        changed();
        return new DbxFile(this, path, f);
    }

    /**
     * A JPEG thumbnail that fits the size's box, made from the image at path and kept in the
     * cache.
     */
    public DbxFile openThumbnail(DbxPath path, ThumbSize size, ThumbFormat format) throws DbxException {
        File source = localFile(path);
        if (!source.isFile() || !isImage(source)) {
            throw new DbxException("No thumbnail for " + path);
        }
        File thumb = new File(thumbRoot, path.toString().substring(1) + "." + size.name() + ".jpg");
        if (!thumb.exists() || thumb.lastModified() < source.lastModified()) {
            writeThumbnail(source, thumb, size);
        }
        return new DbxFile(this, path, thumb);
    }

    /** The local folder is the only copy, so it is always in its synced state. */
    public boolean hasSynced() {
        return true;
    }

    public void syncNowAndWait() throws DbxException {
        checkOpen();
    }

    public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
        checkOpen();
        File dir = localFile(path);
        File[] children = dir.listFiles();
        if (children == null) {
            throw new DbxException("Not a folder: " + path);
        }
        List<DbxFileInfo> result = new ArrayList<DbxFileInfo>();
        String parent = path.toString().equals("/") ? "" : path.toString();
        for (File child : children) {
            result.add(new DbxFileInfo(new DbxPath(parent + "/" + child.getName()),
                    child.isFile() ? child.length() : 0, new Date(child.lastModified()),
                    child.isFile() && isImage(child)));
        }
        return result;
    }

    public synchronized void addSyncStatusListener(SyncStatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeSyncStatusListener(SyncStatusListener listener) {
        listeners.remove(listener);
    }

    public DbxSyncStatus getSyncStatus() throws DbxException {
        checkOpen();
        return new DbxSyncStatus(false);
    }

    /** The file's URL on the device; shorten is a server option and is not used. */
    public URL fetchShareLink(DbxPath path, boolean shorten) throws DbxException {
        File f = localFile(path);
        if (!f.isFile()) {
            throw new DbxException("No such file: " + path);
        }
        try {
            return f.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new DbxException("No link for " + path, e);
        }
    }

    /** Tells the listeners, off the caller's thread, that the folder changed. */
    void changed() {
        final List<SyncStatusListener> copy;
        synchronized (this) {
            copy = new ArrayList<SyncStatusListener>(listeners);
        }
        if (!copy.isEmpty()) {
            new Thread() {
                @Override
                public void run() {
                    for (SyncStatusListener l : copy) {
                        l.onSyncStatusChange(DbxFileSystem.this);
                    }
                }
            }.start();
        }
    }

    File localFile(DbxPath path) throws DbxException {
        checkOpen();
        File f = new File(root, path.toString().substring(1));
        try {
            // a path must stay inside the app folder
            String rootPath = root.getCanonicalPath();
            String filePath = f.getCanonicalPath();
            if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
                throw new DbxException("Path outside the app folder: " + path);
            }
        } catch (IOException e) {
            throw new DbxException("Bad path: " + path, e);
        }
        return f;
    }

    private void checkOpen() throws DbxException {
        if (shutDown) {
            throw new DbxException.Unauthorized("The Dropbox file system was shut down.");
        }
    }

    private static boolean isImage(File f) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(f.getName());
        String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        return mime != null && mime.startsWith("image");
    }

    private static void writeThumbnail(File source, File thumb, ThumbSize size) throws DbxException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new DbxException("Not an image: " + source.getName());
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (bounds.outWidth / (opts.inSampleSize * 2) >= size.width
                && bounds.outHeight / (opts.inSampleSize * 2) >= size.height) {
            opts.inSampleSize *= 2;
        }
        Bitmap bmp = BitmapFactory.decodeFile(source.getPath(), opts);
        if (bmp == null) {
            throw new DbxException("Not an image: " + source.getName());
        }
        float scale = Math.min(1f, Math.min(size.width / (float) bmp.getWidth(), size.height / (float) bmp.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
                Math.max(1, Math.round(bmp.getHeight() * scale)), true);
        thumb.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(thumb);
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            throw new DbxException("Cannot write thumbnail", e);
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException e) { }
            }
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
