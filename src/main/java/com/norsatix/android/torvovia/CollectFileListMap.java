/*
 * Builds an in-memory picture of the transfer files on disk for the current user and service,
 * classing each as shared when its name matches a crc file id from the session's saved answers, as
 * loose when it only matches a database record, and as an orphan when it matches neither. load
 * must run first: it refreshes context, session and database from MainActivities.instance, fills
 * files, filesByName, sharedFiles and orphans, and recomputes FileStats. deleteOrphans then
 * removes orphan files from disk and from those collections, and cleanOrphans runs that sequence
 * on a throttled schedule.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Contains the list of file collection entries
 *
 */
public class CollectFileListMap {
    /**
     * Static re-entry guard and timestamp shared by every cleanOrphans call.
     */
    public static boolean cleaning;
    public static long lastCleanupTime;

    /**
     * Holds the result of loading the database collections in load; deleteOrphans does nothing
     * while it is false.
     */
    public boolean loaded;

    public Context context;
    public ServiceConfig session;

    public SQLiteDatabase database;
    public AnswerStore fileIndex;

    // calculated stats
    public FileStats stats = new FileStats();

    // state
    public LinkedList files = new LinkedList();
    public LinkedHashMap filesByName = new LinkedHashMap();

    public LinkedHashMap orphans = new LinkedHashMap();
    public LinkedHashMap sharedFiles = new LinkedHashMap();

    /**
     * cleans up orphaned files, at most once every 20 minutes unless forced
     */
    public static void cleanOrphans(boolean forceUpdate) {
        // Calls made while a cleanup is in progress return immediately instead of waiting.
        if (!cleaning) {
            cleaning = true;

            // clean only once every 20 minutes
            long delta = System.currentTimeMillis() - lastCleanupTime;
            // The threshold is 1000 * 60 * 20 = 1,200,000 ms; lastCleanupTime starts at 0, so the
            // first unforced call in the process runs.
            if (forceUpdate || delta > 1000 * 60 * 20) {
                // delete files that have no matching file info
                try {
                    CollectFileListMap fileListMap = new CollectFileListMap();
                    fileListMap.load();
                    fileListMap.deleteOrphans();
                    // The timestamp only advances when load and deleteOrphans finish without
                    // throwing, so a failed run is retried on the next call.
                    lastCleanupTime = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.e("readr", "Trouble deleting orphans file", e);
                }
            }

            // Reset after the try/catch, so a caught exception does not leave later calls locked
            // out.
            cleaning = false;
        }
    }

    public final void clearAll() {
        files.clear();
        filesByName.clear();
        orphans.clear();
        sharedFiles.clear();

        stats.reset();

        // refresh fields from the current main activity
        refreshContext();
    }

    public boolean deleteOrphans() {
        if (!loaded) {
            return false;
        }

        int deleted = 0;
        // Iterates over an array copy because the loop removes entries from orphans, which would
        // break a live iterator.
        Map.Entry[] entries = (Map.Entry[]) orphans.entrySet().toArray(new Map.Entry[0]);
        for (int i = 0; i < entries.length; i++) {
            Map.Entry orphan = entries[i];

            String filename = (String) orphan.getKey();
            CollectFileEntry fileEntry = (CollectFileEntry) orphan.getValue();
            CollectFileInfo fileInfo = fileEntry.getInfo();

            File file = fileEntry.getFile();

            // filter out as needed
            if (fileInfo == null && file.exists()) {
                // Only orphans that still lack info and exist on disk reach here; if the delete
                // fails the entry remains in every collection.
                if (file.delete()) {
                    orphans.remove(filename);
                    filesByName.remove(filename);
                    files.remove(fileEntry);
                    deleted++;
                }
            }
        }

        return deleted > 0;
    }

    public CollectFileEntry getFileEntry(String filename) {
        return (CollectFileEntry) filesByName.get(filename);
    }

    public LinkedList getFileList() {
        return files;
    }

    public ServiceConfig getSession() {
        return session;
    }

    public AnswerStore getFileIndex() {
        return fileIndex;
    }

    public boolean hasSharedFiles() {
        return sharedFiles.size() > 0;
    }

    public void load() {
        clearAll();

        // Without a main activity refreshContext leaves these null, so load ends with empty
        // collections and loaded keeps its previous value.
        if (session != null && context != null && database != null) {
            // active crc file map
            LinkedHashMap<String, CollectFileInfo> pending = new LinkedHashMap<>();

            // populate file ids from session state
            fileIndex = AnswerStore.fromFormState(session);
            if (fileIndex != null) {
                Map.Entry[] formEntries = (Map.Entry[]) fileIndex.answers.entrySet().toArray(new Map.Entry[0]);
                for (int i = 0; i < formEntries.length; i++) {
                    String entryJson = formEntries[i].getValue().toString();
                    CollectFileInfo fileInfo = CrcFileUtils.parseFileTransfer(entryJson);
                    if (fileInfo != null) {
                        // Keyed by crc file id, since transfer files on disk are looked up by that
                        // id as their file name below.
                        pending.put(fileInfo.getCrcFileId(), fileInfo);
                    }
                }
            }

            // loaded free files from database
            LinkedHashMap<String, CollectFileInfo> loose = new LinkedHashMap<>();
            loaded = AnswersCloudReadyTask.loadFileCollections(database, loose);

            // file system scan to determine shared vs orphan
            File[] allFiles = CrcFileUtils.listTransferFiles(context, session.getUserId(), session.serviceId);
            for (int i = 0; i < allFiles.length; i++) {
                File file = allFiles[i];
                String filename = file.getName();

                // file entry to populate
                CollectFileEntry fileEntry;

                // check pending entries
                CollectFileInfo fileInfo = pending.get(filename);
                // Session entries take precedence: a file found in pending is never checked
                // against the database records.
                if (fileInfo != null) {
                    // shared file found
                    fileEntry = new CollectFileEntry(file, fileInfo);

                    // register file as shared
                    sharedFiles.put(filename, fileEntry);
                } else {
                    fileInfo = loose.get(filename);
                    fileEntry = new CollectFileEntry(file, fileInfo);
                }

                // register file as orphan
                if (fileInfo == null) {
                    // An orphan is still added to filesByName and files, so it counts in the stats
                    // until deleteOrphans removes it.
                    orphans.put(filename, fileEntry);
                }

                // track files by name
                filesByName.put(filename, fileEntry);

                // add to sorted list
                files.add(fileEntry);
            }

            // calculate stats for current state, such as file count and size
            updateStats();
        }
    }

    public final void refreshContext() {
        // Fields are nulled first so a missing main activity never leaves values from an earlier
        // load.
        context = null;
        session = null;
        database = null;

        MainActivities mainActivity = MainActivities.instance;
        if (mainActivity != null) {
            context = mainActivity.getApplicationContext();
            session = mainActivity.service;
            database = mainActivity.scanDatabase;
        }
    }

    public void updateStats() {
        stats.recalculate();
    }

    public String getStatsText() {
        return stats.toString();
    }

    @Override
    public String toString() {
        return "CRCollectFileListMap: all[" + filesByName.size() + "], shared["
                + sharedFiles.size() + "], orphan[" + orphans.size() + "]";
    }

    public class FileStats {
        public long totalBytes;
        public int fileCount;
        public int uploadedCount;

        public void reset() {
            totalBytes = 0;
            fileCount = 0;
            uploadedCount = 0;
        }

        public void recalculate() {
            reset();

            // count bytes and files
            Object[] entries = files.toArray(new CollectFileEntry[files.size()]);
            // Loops over an array snapshot of files.
            for (int i = 0; i < entries.length; i++) {
                CollectFileEntry fileEntry = (CollectFileEntry) entries[i];

                try {
                    // Counted before getState is called, so an entry whose state check throws
                    // still adds to fileCount but not to uploadedCount or totalBytes.
                    fileCount++;

                    if (fileEntry.getState() == CollectFileEntry.UploadState.UPLOADED) {
                        uploadedCount++;
                    }

                    File file = fileEntry.getFile();

                    if (file != null) {
                        // Missing files contribute 0 bytes because File.length returns 0 for them.
                        totalBytes += file.length();
                    }
                } catch (Exception e) {
                    Log.e("readr", "Trouble calculating FilterStats", e);
                }
            }
        }

        @Override
        public String toString() {
            // Needs the context set by load; the result looks like "label (3/5)   -  label  (used
            // / available)", with both sizes formatted by Formatter.formatFileSize.
            String fileCountDecorator = context.getString(StringIds.collect_files_label);
            String fileBytesDecorator = context.getString(StringIds.collect_storage_label);

            return fileCountDecorator + " (" + uploadedCount + "/" + fileCount + ")"
                    + "   -  " + fileBytesDecorator + "  ("
                    + Formatter.formatFileSize(context, totalBytes) + " / "
                    + Formatter.formatFileSize(context, CrcFileUtils.getAvailableBytes(context))
                    + ")";
        }
    }
}
