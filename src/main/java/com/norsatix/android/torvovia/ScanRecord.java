/*
 * Holds one stored scan as ContentValues and works out how many pending files its answers still
 * have, updating the stored answers on the way. resolveCount calls countAnswers, which parses
 * answers carrying a transfer status and lets CrcFileUtils move and count the pending files. Any
 * changed answer string goes back to values and, through saveAnswers, to the scanData table of the
 * database that a subclass supplies via getDatabase. When the count is zero or below (but not -1)
 * and retries are allowed, resolveAnswers also resolves Dropbox links and checks their sync state.
 */
package com.norsatix.android.torvovia;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;

public abstract class ScanRecord {
    /**
     * Not set by the constructor: it stays null until assigned and is passed as it stands to
     * CrcFileUtils.transferPendingFiles.
     */
    public ImageLoadListener lookup;

    public Context context = null;
    public ContentValues values = null;
    public boolean retryAllowed = false;

    public ScanRecord(ContentValues values, Context context, boolean retryAllowed) {
        this.values = values;
        this.context = context.getApplicationContext();
        this.retryAllowed = retryAllowed;
    }

    /**
     * Example: a count of 0 with retryAllowed, and links that cannot be resolved or are not all
     * synced, returns 1; -1 is returned as it is without calling resolveAnswers. A missing answers
     * value becomes the text "null".
     */
    public int resolveCount() {
        int currentCount = countAnswers(""+values.get("answers"));

        if (currentCount!=-1 && currentCount<=0 && retryAllowed) {
            if (!resolveAnswers(""+values.get("answers"))) {
                return currentCount + 1;
            }
        }
        return currentCount;
    }

    public final boolean resolveAnswers(String links) {
        // A resolved link replaces the empty one in values only, with no database write, and a
        // link that is still empty after resolving returns false.
        if (DropboxHelper.isEmptyDropboxLink(links)) {
            // resolve the links and keep the resolved answers
            links = DropboxHelper.resolveLinks(context, links);
            if (DropboxHelper.isEmptyDropboxLink(links)) {
                return false;
            }
            values.put("answers", links);
        }
        if (DropboxHelper.isDropboxLink(links)) {
            // does the link have valid local sync dir?
            return DropboxHelper.allLinksSynced(context, links);
        }
        return true;
    }

    public final int countAnswers(String answers) {
        int counter = 0;
        if (CrcFileUtils.containsTransferStatus(answers)) {
            // answers carry transfer status: move pending files and count them
            LinkedHashMap map = QnaFormBuilder.parseAnswersMap(answers, false);
            counter = CrcFileUtils.transferPendingFiles(map, lookup, context);
            // recombine the answers back into string
            String newAnswers = QnaFormBuilder.toAnswerString(map);
            // values is updated before saveAnswers runs, so if the write throws, the in-memory
            // answers already hold the new string.
            if (!answers.equals(newAnswers)) {
                // answers changed - store the new answer string in memory and in the DB
                this.values.put("answers", newAnswers);
                saveAnswers(newAnswers);
            }
        }
        return counter;
    }

    /**
     * Writes only when tid and timestamp, which select the row, are both present. A null database
     * skips the write silently, while zero matched rows raise an Exception that propagate rethrows
     * undeclared.
     */
    public final void saveAnswers(String newAnswers) {
        try {
            String tid = values.getAsString("tid");
            String timestamp = values.getAsString("timestamp");
            if (tid!=null && timestamp!=null) {
                ContentValues toUpdate = new ContentValues();
                toUpdate.put("answers", newAnswers);
                SQLiteDatabase database = getDatabase();
                if (database!=null) {
                    int success = database.update("scanData", toUpdate, "tid=? AND timestamp=?", new String[]{tid, timestamp});
                    if (success == 0) {
                        throw new Exception(context.getString(R.string.scan_update_failed));
                    }
                }
            }

        } catch (Throwable t) {
            throw propagate(t);
        }
    }

    public abstract SQLiteDatabase getDatabase();

    public String toString() {
        return "Scan "+this.values;
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException propagate(Throwable t) throws T {
        throw (T) t;
    }
}
