/*
 * Streams a sync-down response file with JsonReader rather than loading it whole. parseFile opens
 * the file as UTF-8 and calls parseRoot, which stores status and message, parses syncDetails, and
 * hands each item of the changes array to the callback as soon as it is read. syncDetails and
 * changes may sit at the root or inside a "data" object; keys match ignoring case and unknown keys
 * are skipped. syncDetails must come before changes in the file, since parseChanges passes it to
 * the callback and checks the change count against its totalChanges.
 */
package com.norsatix.android.torvovia;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A streaming json parser for processing database sync down responses.
 */
public class SyncDownJsonParser {

    /**
     * Volatile so that close() and isReading() called from a thread other than the parsing one see
     * what parseFile set. The reader keeps its reference after closing, so isReading relies on
     * reading.
     */
    public volatile JsonReader reader;
    public volatile boolean reading;

    public String status;
    public String message;
    public SyncDetails syncDetails;

    /**
     * Set by parseFile; parseChanges calls it with no null check.
     */
    public SyncDownCallback callback;

    /**
     * Callback for reading the sync down json file.
     */
    public interface SyncDownCallback {
        void onPauseChanged(boolean isPaused);

        void onSyncDetails(SyncDetails syncDetails);

        void onSyncValue(SyncValue val);
    }

    /**
     * Parsed structure for the sync details json object.
     */
    public static class SyncDetails {
        public String name;
        public String versionId;
        public String versionTimestamp;
        public String downloadUrl;

        public boolean isFullDownload;
        public boolean isCaseSensitive;

        public int totalChanges;

        /**
         * True only for a full download with no URL given; a partial sync, or a full one with a
         * URL, gives false.
         */
        public boolean isFullDownloadWithoutUrl() {
            return isFullDownload && downloadUrl == null;
        }

        @Override
        public String toString() {
            return "CRSyncDetails { " + "\n\tname: " + name + ", " + "\n\tversionId: " + versionId +
                    ", " + "\n\tversionTimestamp: " + versionTimestamp + ", " + "\n\tisFullDownload: " +
                    isFullDownload + ", " + "\n\tisCaseSensitive: " + isCaseSensitive + ", " +
                    "\n\ttotalChanges: " + totalChanges + ", " + "\n\tdownloadUrl: " + downloadUrl + "\n}";
        }
    }

    /**
     * Parsed structure for a sync value json object.
     */
    public static class SyncValue {
        public String value;
        public String message;
        public int validity;
        public int scanCount;
        public boolean deleted;

        @Override
        public String toString() {
            return "CRSyncValue { " + "\n\tvalue: " + value + ", " + "\n\tmessage: " + message +
                    ", " + "\n\tvalidity: " + validity + ", " + "\n\tscanCount: " + scanCount +
                    ", " + "\n\tdeleted: " + deleted + "\n}";
        }
    }

    /**
     * Close errors are ignored, and reading is cleared either way.
     */
    public void close() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) { }
        }

        reading = false;
    }

    /** Return the name of the database. */
    public String getSyncName() {
        return (syncDetails == null) ? null : syncDetails.name;
    }

    /** Return the version ID of the database, if present. */
    public String getVersionId() {
        return (syncDetails == null) ? null : syncDetails.versionId;
    }

    /** Return the version timestamp of the database, if present. */
    public String getVersionTimestamp() {
        return (syncDetails == null) ? null : syncDetails.versionTimestamp;
    }

    /** Return the appropriate download URL when a full download is needed. */
    public String getDownloadUrl() {
        // Gives the URL only when status is success and isFullDownload is set. A failed response
        // or partial sync gives null even if the file carried a downloadUrl.
        return (isSuccess() && syncDetails != null && syncDetails.isFullDownload) ? syncDetails.downloadUrl : null;
    }

    /** Returns true if the response status is "success". */
    public boolean isSuccess() {
        return status != null && status.equalsIgnoreCase("success");
    }

    /** Return the raw json message from the sync down file. */
    public String getMessage() {
        return message;
    }

    /** Returns true if the database is case-sensitive, otherwise false if it's case-insensitive. */
    public boolean isCaseSensitive() {
        return syncDetails != null && syncDetails.isCaseSensitive;
    }

    /** Returns true if the sync down json file is currently being read. */
    public boolean isReading() {
        return reader != null && reading;
    }

    /** Parse the sync down json file, passing the details and values to the callback. */
    public void parseFile(File syncDownFile, final SyncDownCallback callback) throws IOException {
        this.callback = callback;
        // Opening fails before reading is set, so a missing file throws without marking the parser
        // as reading.
        reader = new JsonReader(new InputStreamReader(new FileInputStream(syncDownFile), "UTF-8"));

        try {
            reading = true;
            parseRoot();
        } finally {
            reading = false;
            // Runs on success and on any error, including the RuntimeException from parseChanges,
            // so the file handle is released.
            if (reader != null) reader.close();
        }
    }

    public final void parseRoot() throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equalsIgnoreCase("status")) {
                status = reader.nextString();
            } else if (name.equalsIgnoreCase("message")) {
                message = reader.nextString();
            } else if (name.equalsIgnoreCase("data")) {
                parseData();
            } else if (name.equalsIgnoreCase("syncDetails")) {
                syncDetails = parseSyncDetails();
            } else if (name.equalsIgnoreCase("changes")) {
                parseChanges();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public final void parseChanges() {
        // Called before the first value so the receiver learns the database settings. This is null
        // if no syncDetails preceded changes in the file.
        callback.onSyncDetails(syncDetails);

        System.currentTimeMillis();
        long processedChanges = 0;
        boolean failed = false;

        try {
            reader.beginArray();

            // Each value is passed on as soon as it is parsed, so memory does not grow with the
            // number of changes. processedChanges counts only values the callback took without
            // throwing.
            while (reader.hasNext()) {
                SyncValue val = parseSyncValue();
                callback.onSyncValue(val);
                processedChanges++;
            }

            reader.endArray();
        } catch (Exception ex) {
            // A read error reports onPauseChanged(false) here, and the finally block skips its
            // own report so the original cause is thrown.
            failed = true;
            callback.onPauseChanged(false);
            // Wrapping keeps parseChanges free of checked exceptions; the error still leaves
            // parseRoot and parseFile.
            throw new RuntimeException(ex);
        } finally {
            // Success means exactly totalChanges values were read. Example: 200 expected and 199
            // read throws. After a failure handled by the catch, this block reports nothing.
            boolean wasSuccessful = (processedChanges == syncDetails.totalChanges);

            if (!failed) callback.onPauseChanged(wasSuccessful);

            if (!failed && !wasSuccessful) {
                throw new RuntimeException("Unable to apply the expected number of sync operations: " +
                        "(" + processedChanges + " / " + syncDetails.totalChanges + ")");
            }
        }
    }

    /**
     * Handles syncDetails and changes as the root does, for responses that nest them under data;
     * status and message are not read here.
     */
    public final void parseData() throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equalsIgnoreCase("syncDetails")) {
                syncDetails = parseSyncDetails();
            } else if (name.equalsIgnoreCase("changes")) {
                parseChanges();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
    }

    public final SyncValue parseSyncValue() throws IOException {
        reader.beginObject();
        // Fields missing from the object keep their defaults: null strings, zero counts, and
        // deleted false.
        SyncValue syncValue = new SyncValue();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equalsIgnoreCase("value")) {
                syncValue.value = reader.nextString();
            } else if (name.equalsIgnoreCase("message")) {
                syncValue.message = reader.nextString();
            } else if (name.equalsIgnoreCase("validity")) {
                syncValue.validity = reader.nextInt();
            } else if (name.equalsIgnoreCase("deleted")) {
                // The value may be a number, boolean, string or null; any nonzero number means
                // deleted.
                try {
                    syncValue.deleted = (reader.nextInt() != 0);
                } catch (Exception ex) {
                    // When nextInt fails, the token type picks how to read it. A boolean is taken
                    // as is. A string counts as deleted when it reads "true" in any case or "1",
                    // so "yes" gives false.
                    JsonToken type = reader.peek();
                    if (type == JsonToken.NUMBER) {
                        syncValue.deleted = (reader.nextInt() != 0);
                    } else if (type ==  JsonToken.BOOLEAN) {
                        syncValue.deleted = reader.nextBoolean();
                    } else if (type ==  JsonToken.STRING) {
                        String tempDeleted = reader.nextString();
                        syncValue.deleted = Boolean.parseBoolean(tempDeleted) || tempDeleted.equals("1");
                    } else if (type == JsonToken.NULL) {
                        // The null is consumed so parsing continues, and deleted stays false.
                        reader.nextNull();
                    }
                }
            } else if (name.equalsIgnoreCase("scanCount")) {
                syncValue.scanCount = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return syncValue;
    }

    public final SyncDetails parseSyncDetails() throws IOException {
        reader.beginObject();
        // A local object is filled and returned; the caller assigns it to the field, replacing any
        // earlier details.
        SyncDetails syncDetails = new SyncDetails();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equalsIgnoreCase("name")) {
                syncDetails.name = reader.nextString();
            } else if (name.equalsIgnoreCase("versionId")) {
                syncDetails.versionId = reader.nextString();
            } else if (name.equalsIgnoreCase("versionTimestamp")) {
                syncDetails.versionTimestamp = reader.nextString();
            } else if (name.equalsIgnoreCase("downloadUrl")) {
                syncDetails.downloadUrl = reader.nextString();
            } else if (name.equalsIgnoreCase("isCaseSensitive")) {
                // These two must be JSON booleans; a quoted "true" makes nextBoolean throw.
                syncDetails.isCaseSensitive = reader.nextBoolean();
            } else if (name.equalsIgnoreCase("isFullDownload")) {
                syncDetails.isFullDownload = reader.nextBoolean();
            } else if (name.equalsIgnoreCase("totalChanges")) {
                // If absent it stays 0, so any non-empty changes array then fails the count check
                // in parseChanges. For example, 3 changes against 0 throws with (3 / 0).
                syncDetails.totalChanges = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        return syncDetails;
    }

    @Override
    public String toString() {
        return "CRSyncDownJSON {" + "\n\tstatus: " + status + "\n\tmessage: " + message + "\n\t" +
                syncDetails + "\n}";
    }

}
