package com.norsatix.android.torvovia;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;

public abstract class DatabaseFileUtils {

    /**
     * System line separator.
     */
    public static String LINE_SEPARATOR = System.getProperty("line.separator");

    public static String LIST_MARKER = "^c,l^";

    public static String ROW_MARKER = "^r|w^";

    public static String ROW_MARKER_WITH_NEWLINE = ROW_MARKER + LINE_SEPARATOR;

    /**
     * The file is created only when the table has at least one row; an empty table writes nothing,
     * leaves any existing file as it was, and reports "rows 0".
     */
    public static String exportTable(SQLiteDatabase db, String table, File file) throws IOException {
        long start = System.currentTimeMillis();
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        int rowCount = 0, colCount;
        if (cursor.moveToFirst()) {
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            ContentValues cv = new ContentValues();
            String[] names = cursor.getColumnNames();
            // write column names as first "row"
            for (colCount = 0; colCount < names.length; colCount ++) {
                out.append(quoteCsv(names[colCount]));
                if (colCount < names.length - 1) {
                    out.append(',');
                }
            }
            out.newLine();
            do {
                // cv is reused for every row; each value is read back as a String, and a null
                // value becomes "" through quoteCsv.
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                // write all the values from this row
                for (colCount = 0; colCount < names.length; colCount ++) {
                    out.append(quoteCsv(cv.getAsString(names[colCount])));
                    if (colCount < names.length - 1) {
                        out.append(',');
                    }
                }
                out.newLine();
                rowCount ++;
            } while (cursor.moveToNext());
            out.flush();
            out.close();
        }
        cursor.close();
        // Whole seconds by integer division, so 1999 ms reports 0 and 2500 ms reports 2.
        long time = (System.currentTimeMillis() - start) / 1000;
        return "\n\tStats: rows " + rowCount + " in " + time + " seconds";
    }

    public static LinkedList getPartFiles(SQLiteDatabase db) {
        return listPartFiles(new File(db.getPath()));
    }

    /**
     * Returns null when the directory can't be listed or an error occurs, otherwise a possibly
     * empty list. Matching is by path prefix: for "/data/app.db", both "/data/app.db-journal" and
     * "/data/app.db2" match, while the database itself is excluded by the length check.
     */
    public static LinkedList listPartFiles(File dbFile) {
        LinkedList partFiles = null;
        try {
            String path = dbFile.getAbsolutePath();
            File dir = dbFile.getParentFile();
            // A file with no parent gives a null dir; the resulting exception is caught below,
            // logged, and null is returned.
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    partFiles = new LinkedList();
                    for (File file : files) {
                        String filePath = file.getAbsolutePath();
                        if (filePath.startsWith(path) && filePath.length() > path.length()) {
                            partFiles.add(file);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("readr", "Trouble checking for multi-part database.", e);
        }
        return partFiles;
    }

    /**
     * True only when the listing succeeded and found at least one matching file.
     */
    public static boolean hasPartFiles(SQLiteDatabase db) {
        LinkedList parts = getPartFiles(db);
        return parts != null && parts.size() > 0;
    }

    /**
     * Backslashes are doubled first, so the backslashes added later are not doubled again. Quotes
     * are then doubled, and each line separator becomes a backslash followed by a newline.
     * Examples: null gives "", and a"b gives "a""b".
     */
    public static String quoteCsv(String value) {
        return (value == null) ? "\"\"" : "\"" + value.replace("\\", "\\\\").replace("\"", "\"\"").
                replaceAll(quoteLiteral(LINE_SEPARATOR), "\\\\" + "\n") + "\"";
    }

    /**
     * Wraps the text in \Q...\E so replaceAll matches the separator literally instead of as a
     * regex.
     */
    public static String quoteLiteral(String value) {
        return "\\Q" + value + "\\E";
    }

    /**
     * Turns the journal mode off, then switches it to PERSIST.
     *
     * @param db Database to change the journal mode on.
     */
    public static void disableJournal(SQLiteDatabase db) {
        // Reading the cursor through dumpCursorToString steps the statement; the returned text
        // itself is discarded.
        try {
            Cursor setJournalOff = db.rawQuery("PRAGMA journal_mode=OFF", null);
            DatabaseUtils.dumpCursorToString(setJournalOff);
            setJournalOff.close();
        } catch (Exception e) {
            Log.e("db", "Failed to turn off journal_mode", e);
        }
        // Runs even if turning the journal off failed, because each step has its own try block.
        try {
            Cursor setJournalOn = db.rawQuery("PRAGMA journal_mode=PERSIST", null);
            DatabaseUtils.dumpCursorToString(setJournalOn);
            setJournalOn.close();
        } catch (Exception e) {
            Log.e("db", "Failed to change journal_mode to PERSIST", e);
        }
    }
}
