package com.norsatix.android.torvovia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Goes through saved answers that carry file transfer data and processes them
 * row by row, reporting progress to a listener.
 */
public class AnswersCloudReadyTask implements Runnable {

    /**
     * Receives row and progress callbacks from the task.
     */
    public interface AnswersListener extends ImageLoadListener {
        void onRowStart(ContentValues values);

        void onRowProcessed(ContentValues values, int filesProcessed);

        void onError(Exception e);

        void onProgress(int numToProcess);
    }

    /**
     * Selection argument matching answers that contain a file transfer status field.
     */
    public static final String[] transferStatusArgs = {"%\"__crc_file_transfer_status__\"%"};
    /**
     * Selection argument matching answers that contain "crc_file_id" as a JSON field.
     */
    public static final String[] crcFileIdArgs = {"%\"crc_file_id\"%"};

    /**
     * Load the list of file collection questions and their parsed collection
     * info from the scanData table.
     * @param db
     * @param results Output: receives map of {file UUID} to objects containing collect question IDs, etc.
     * @return false if the table could not be read
     */
    public static boolean loadFileCollections(SQLiteDatabase db, LinkedHashMap<String,CollectFileInfo> results) {
        Cursor c = null;
        boolean result = true;
        try {
            // Only rows whose answers text contains the quoted "crc_file_id" field name are read;
            // other rows are never parsed.
            c = db.rawQuery("SELECT answers, timestamp, tid FROM scanData WHERE answers LIKE ?",
                    crcFileIdArgs);
            while (c.moveToNext()) {
                ContentValues data = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, data);
                // A null answers column becomes the text "null" here, so such a row is handed to
                // the parser rather than skipped.
                Iterator<CollectFileInfo> j = Arrays.asList(CrcFileUtils.parseFileTransfersFromJson(data.get("answers")
                        + "")).iterator();
                while (j.hasNext()) {
                    CollectFileInfo info = j.next();
                    // A later entry with the same file id replaces the earlier one's value but
                    // keeps its original position in the LinkedHashMap.
                    results.put(info.getCrcFileId(), info);
                }
            }
            c.close();
            c = null;
        } catch(Exception x) {
            Log.e("readr", "Trouble scanning DB for file collection info.", x);
            // Entries added before the failure stay in results, so a false return can come with a
            // partly filled map.
            result = false;
            if(c != null)
                c.close();
            c = null;
        }
        return result;
    }

    public Context context;
    public SQLiteDatabase database;
    /**
     * Only run() sets this to true. Calling makeAnswersCloudReady() directly on a new task visits
     * no rows and just returns the match count.
     */
    public volatile boolean running;
    public boolean repeating;
    public AnswersListener listener;
    public int lastCount;
    public Exception lastException;

    public AnswersCloudReadyTask(Context context, SQLiteDatabase sourceDb) {
        // The application context is kept so the task does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.database = sourceDb;
    }

    /**
     * Stops the task after the row in progress.
     */
    public void stop() {
        running = false;
    }

    /**
     * Keeps the task running after one full pass.
     */
    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    public void setListener(AnswersListener listener) {
        this.listener = listener;
    }

    /**
     * Processes the rows that carry a file transfer status.
     * @see AnswersListener
     * @return the number of matched rows that still have work left, or -1 on failure
     */
    public final int makeAnswersCloudReady() {
        int result = -1;
        Cursor c = null;
        ScanRecord record;
        try {
            c = database.rawQuery("SELECT answers, timestamp, tid FROM scanData WHERE answers LIKE ?",
                    transferStatusArgs);
            // Counting starts at every matched row and drops by one for each row that resolves
            // with a count of 0. For example, 5 matches with 2 such rows gives 3. Rows left
            // unvisited after stop() still count.
            result = c.getCount();
            // The record is subclassed so that it resolves against this task's database.
            record = new ScanRecord(new ContentValues(), context, false) {
                @Override
                public SQLiteDatabase getDatabase() {
                    return database;
                }
            };
            record.lookup = listener;
            while(running && c.moveToNext()) {
                // One record is reused for every row, so it is cleared first to drop the previous
                // row's columns.
                record.values.clear();
                DatabaseUtils.cursorRowToContentValues(c, record.values);
                // The listener gets its own copy, so later reuse of record.values does not change
                // what it was given.
                ContentValues newValues = new ContentValues(record.values);
                if(listener != null)
                    listener.onRowStart(newValues);
                int count = record.resolveCount();
                if(count == 0)
                    result--;
                if(listener != null)
                    listener.onRowProcessed(newValues, count);
            }
            c.close();
            c = null;
        } catch(Exception x) {
            Log.e("readr", "Trouble making answers cloud ready.", x);
            // On failure, a count that has already dropped to 0 is reported as -1. A positive
            // partial count is returned as it is. A failure before getCount() leaves -1.
            if(result == 0)
                result = -1;
            if(c != null)
                c.close();
            c = null;
            if(listener != null)
                listener.onError(x);
        }
        return result;
    }

    @Override
    public void run() {
        // stop() ends both the row loop and the repeat loop. A pass that is already running
        // finishes its current row.
        running = true;
        lastException = null;
        do {
            lastCount = makeAnswersCloudReady();
            if(listener != null)
                listener.onProgress(lastCount);
            if(repeating) {
                try {
                    // Repeat passes are 3 seconds apart. An interrupt only cuts the pause short
                    // and does not end the loop.
                    Thread.sleep(3000);
                } catch(InterruptedException x) {
                    Log.e("readr", "Trouble sleep thread", x);
                }
            }
        } while(running && repeating);
    }
}
