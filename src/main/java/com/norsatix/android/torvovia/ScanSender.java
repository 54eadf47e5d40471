/*
 * Receives callbacks from SyncDownJsonParser and writes a downloaded set of serviceData rows (tid,
 * message, scancount, validity) into SQLite, alongside helpers for the separate scans database.
 * onSyncDetails must come first: it opens either the live service database or a fresh temporary
 * file and begins one transaction. Each onSyncValue then inserts or deletes one row through
 * statements compiled on first use, and onPauseChanged ends the transaction, committing only when
 * called with true, before moving the temporary file into place or recording the new version.
 * database, syncSession, the two statements and caseSensitive are the state shared across those
 * calls. After a database is replaced or verified, stored scans are merged into its scancounts,
 * and getScanBatch and deleteScan read and remove stored scans.
 */
package com.norsatix.android.torvovia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class ScanSender implements SyncDownJsonParser.SyncDownCallback {

    /**
     * Number of scans handed to mergeConflictRow in the latest fixDownloadConflicts run. It is
     * static, so every instance shares it.
     */
    public static int conflictCount = 0;
    /**
     * Collation of the sync session, set in onSyncDetails. True makes deleteRecord compare tid
     * with BINARY and false with NOCASE; onPauseChanged passes it to replaceDatabase, which stores
     * it as service.caseSensitiveFlag.
     */
    public boolean caseSensitive;
    public boolean useTempDatabase;
    /**
     * Both statements are compiled against the current database on first use and reset to null by
     * onSyncDetails, so a new session never reuses a statement from a closed database.
     */
    public SQLiteStatement insertStatement;
    public SQLiteStatement deleteStatement;
    public ServiceConfig service;
    /**
     * Open only between onSyncDetails and onPauseChanged, with a transaction running the whole
     * time, and null otherwise.
     */
    public SQLiteDatabase database = null;
    public SyncDownJsonParser.SyncDetails syncSession = null;

    /**
     * The file names, flags and session context used throughout this class all come from the
     * service.
     */
    public ScanSender(ServiceConfig service) {
        if (service == null) {
            throw new NullPointerException("Cannot create CRSyncDB without a service.");
        }

        this.service = service;
    }

    /**
     * True when the service database file exists under the app's database directory and also opens
     * and answers a query.
     */
    public static boolean isDatabaseReady(ServiceConfig service, Context appContext) {
        File dbFile = appContext.getDatabasePath(service.getDbFileName(appContext));
        return dbFile != null && dbFile.exists() && isDatabaseAccessible(dbFile);
    }

    /**
     * Opens the file read-only and selects one row of four serviceData columns; the result is true
     * only if that query runs, so a missing table or column gives false. Open failures land in the
     * outer catch and query failures in the inner one, and both are logged rather than thrown.
     */
    public static boolean isDatabaseAccessible(File dbFile) {
        boolean dbOK = false;
        if (dbFile != null) {
            try {
                SQLiteDatabase dbTest = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                String[] selectCols = {"tid", "message", "scancount", "validity"};
                try {
                    Cursor dataCSR = dbTest.query(
                            "serviceData",
                            selectCols,
                            null,
                            null,
                            null,
                            null,
                            null,
                            "1"
                    );
                    dbOK = true;
                    dataCSR.close();
                } catch (Exception ex) {
                    Log.e("db", "[2]Trouble confirming DB accessibility!", ex);
                }
                dbTest.close();
            } catch (Exception ex) {
                Log.e("db", "[1]Trouble confirming DB accessibility!", ex);
            }
        }
        return dbOK;
    }

    /**
     * Reports whether a newer service database is available. The webhook's version id must be
     * non-empty and differ from the stored one, and its timestamp must be non-null and either no
     * timestamp is stored yet or the new one sorts after the stored one as a string, so 1700 beats
     * 1699. Without a MainActivities instance or a service the answer is false.
     */
    public static boolean needsReplacement(ServiceConfig service) {

        MainActivities ma = MainActivities.instance;
        if (ma != null) {
            if (service != null) {

                WebhookConfig dlReflow = service.downloadDataWebhook;

                String newHash = dlReflow.getVersionId();
                String newMod = dlReflow.getVersionTimestamp();
                if (newHash != null && !newHash.isEmpty()) {

                    String curHash = service.getStoredDbMod();
                    String curMod = service.getStoredDbModTime();

                    if (curHash.equals(newHash) == false && newMod != null) {
                        if (curMod == null)
                            return true;

                        int result = newMod.compareTo(curMod);
                        return result > 0;
                    }
                }
            }
        }
        return false;
    }

    /*
    * Does a database's serviceData table use a case-insensitive unique tid?
     */
    public static boolean hasNocaseSchema(SQLiteDatabase db) {
        // SQLite LIKE ignores ASCII case, so this lower-case pattern matches the UNIQUE COLLATE
        // NOCASE text that onSyncDetails writes into the CREATE TABLE statement. A case-sensitive
        // table lacks that text, so it gives false.
        Cursor schemaCSR = db.query(
                "sqlite_master",
                new String[]{"sql"},
                "type='table' AND name='serviceData' AND `sql` LIKE '%unique collate nocase%'",
                null,
                null,
                null,
                null
        );
        boolean result = schemaCSR.getCount() > 0;
        schemaCSR.close();
        return result;
    }

    /**
     * Closes the sync session. With isPaused true the transaction is marked successful before it
     * ends, so every row from onSyncValue is committed. With false it ends unmarked, SQLite rolls
     * it all back, and no version is recorded.
     */
    @Override
    public void onPauseChanged(boolean isPaused) {
        try {
            if (database != null) {
                if (isPaused) {
                    database.setTransactionSuccessful();
                }
                database.endTransaction();
            }

            // A temporary download goes live only by replacing the service database file; a failed
            // move logs an event and throws, and the finally block still closes the database. A
            // direct download just records the version id and timestamp.
            if (isPaused) {
                if (useTempDatabase) {
                    File dbFile = new File(database.getPath());
                    String tid = syncSession.versionId;
                    String modTS = syncSession.versionTimestamp;
                    boolean useNocase = caseSensitive;
                    Context appContext = getAppContext();
                    if (!replaceDatabase(dbFile, tid, modTS, useNocase, appContext)) {
                        TorvoVia.logEventWithMap("crsync_replace_validation_db_failed", null);
                        throw new RuntimeException("Unable to move database to final destination.");
                    }
                } else {
                    service.saveDbMod(syncSession.versionId, syncSession.versionTimestamp);
                }
            }

        } finally {

            // Runs whether the sync finished, was abandoned or threw, so the next onSyncDetails
            // starts with no open database or session.
            if (database != null) {
                database.close();
            }

            database = null;
            syncSession = null;
        }
    }

    /**
     * Starts a sync session, and the parser must call it before any onSyncValue. A full download
     * without a URL is built in the service file name plus .sync.tmp, with any leftover copy
     * deleted first, so the live database stays untouched until onPauseChanged moves the file over
     * it. Otherwise rows go straight into the live database.
     */
    @Override
    public void onSyncDetails(SyncDownJsonParser.SyncDetails syncSession) {
        Context appContext = getAppContext();
        this.syncSession = syncSession;
        this.useTempDatabase = syncSession.isFullDownloadWithoutUrl();

        if (database != null) {
            database.close();
        }

        if (useTempDatabase) {
            caseSensitive = this.syncSession.isCaseSensitive;
            String dbName = service.getDbFileName(appContext) + ".sync.tmp";
            File dbFile = appContext.getDatabasePath(dbName);
            boolean dbDeleted = dbFile.exists() && dbFile.delete();
            if (dbDeleted) {
                TorvoVia.logEventWithMap("crsync_delete_tmp_db", null);
            }

            database = TorvoVia.openLoginDatabase(appContext, dbName, StringIds.serviceDbKey, null);
            // tid must be UNIQUE for insertRecord's insert OR replace to overwrite a repeated tid.
            // The NOCASE variant also treats tids that differ only in case as the same row, and
            // hasNocaseSchema looks for this text.
            String createTable = caseSensitive ?
                    "CREATE TABLE serviceData ('tid' TEXT UNIQUE, 'message' TEXT, 'scancount' INTEGER, 'validity' INTEGER)" :
                    "CREATE TABLE serviceData ('tid' TEXT UNIQUE COLLATE NOCASE, 'message' TEXT, 'scancount' INTEGER, 'validity' INTEGER)";
            database.execSQL(createTable);
        } else {
            // Updates the live file in place and keeps the service's own case setting for
            // deleteRecord.
            database = TorvoVia.openLoginDatabase(appContext, service.getDbFileName(appContext), StringIds.serviceDbKey, null);
            caseSensitive = service.caseSensitiveFlag;
        }

        // One transaction spans every onSyncValue call until onPauseChanged ends it. The
        // statements are cleared so they compile against this database.
        database.beginTransaction();
        insertStatement = null;
        deleteStatement = null;
    }

    /**
     * Routes each parsed record: a deleted flag removes the tid, and anything else inserts or
     * replaces it.
     */
    @Override
    public void onSyncValue(SyncDownJsonParser.SyncValue item) {
        if (item.deleted) {
            deleteRecord(item);
        } else {
            insertRecord(item);
        }
    }

    /**
     * Adds a serviceData row for a scan whose tid the downloaded data lacks, copying tid,
     * ResultText as message and ScanStatus as validity with a count of 1. SQLite column names
     * ignore case, so ScanCount fills scancount. Any exception is logged here, not thrown.
     */
    public final void insertMaskItem(SQLiteDatabase db, ContentValues scan) {
        try {
            ContentValues vals = new ContentValues();
            vals.put("tid", scan.getAsString("tid"));
            vals.put("message", scan.getAsString("ResultText"));
            vals.put("ScanCount", "1");
            vals.put("validity", scan.getAsString("ScanStatus"));
            db.insert("serviceData", null, vals);
        } catch (Exception ex) {
            Log.e("db", "Trouble adding mask item while fixing download conflicts.", ex);
        }
    }

    public boolean deleteSyncedScan(Scan scan, Context appContext, ServiceConfig service) {
        return deleteScan(scan, appContext, service, false);
    }

    /**
     * Deletes the scanData row matching the scan's tid and timestamp from either the emergency or
     * the regular scans database. It returns true only when at least one row was removed; then,
     * outside emergency mode, the session counts are adjusted by minus and plus the number
     * removed. Every other path closes the database if it is open and logs
     * delete_synced_scan_failed with null flags, so a delete that matched no row reports both
     * flags as false.
     */
    public boolean deleteScan(Scan scan, Context appContext, ServiceConfig service, boolean emergencyMode) {

        SQLiteDatabase db = emergencyMode ?
                openEmergencyDb(appContext) :
                openServiceDb(appContext, service);

        if (db != null && scan != null) {

            String[] deleteWhereArgs =
            {
                scan.getString("tid"), scan.getString("timestamp")
            };

            int numDeleted = db.delete("scanData", "tid=? AND timestamp=?", deleteWhereArgs);
            db.close();
            if (numDeleted > 0) {
                if (!emergencyMode) {
                    service.session.addScans(-numDeleted, numDeleted);
                }

                return true;
            }
        }

        if (db != null && db.isOpen()) {
            db.close();
        }

        LinkedHashMap<String, String> metadata = new LinkedHashMap<>();
        metadata.put("isNullDb", "" + (db == null));
        metadata.put("isNullScan", "" + (scan == null));
        metadata.put("emergencyMode", "" + emergencyMode);
        TorvoVia.logEventWithMap("delete_synced_scan_failed", metadata);

        return false;
    }

    /**
     * Merges stored scans into a freshly installed service database. Each scan at or before the
     * newest scan timestamp, which covers every row that has a timestamp, goes through
     * mergeConflictRow. Errors are logged, and both databases are closed in finally.
     */
    public void fixDownloadConflicts(Context appContext) {
        SQLiteDatabase dbScan = null;
        SQLiteDatabase dbServ = null;
        try {
            dbScan = TorvoVia.openLoginDatabase(appContext, service.getScansDbFileName(appContext), StringIds.scanDbKey, null);
            dbServ = TorvoVia.openLoginDatabase(appContext, service.getDbFileName(appContext), StringIds.serviceDbKey, null);

            String conflictTimestamp = getMostRecentTimestamp(dbScan);
            LinkedList<ContentValues> conflictScans = selectConflictScans(dbScan, conflictTimestamp);

            // Reset for each run, then incremented once per scan handed to mergeConflictRow.
            conflictCount = 0;
            for (ContentValues scan : conflictScans) {
                conflictCount++;
                mergeConflictRow(dbServ, scan);
            }

        } catch (Exception ex) {
            Log.e("readr", "Trouble fixing download conflicts.", ex);
        } finally {
            if (dbScan != null) {
                dbScan.close();
            }
            if (dbServ != null) {
                dbServ.close();
            }
        }
    }

    /**
     * Makes the same choice as ScanQueries.collateClause, but reads this sender's service instead
     * of the global one.
     */
    public String collateClause() {
        return service.isCaseSensitive() ? " COLLATE BINARY " : " COLLATE NOCASE ";
    }

    /**
     * Reads up to batchSize stored scans as Scan objects, oldest timestamp first. The loop stops
     * at the first scan whose processAnswers returns false, so the result is an unbroken
     * oldest-first prefix: with batchSize 10 and the third row failing, two scans come back. An
     * exception also stops the loop but keeps what was collected, and a database that will not
     * open yields an empty array.
     */
    public Scan[] getScanBatch(Context appContext, ServiceConfig service, int batchSize, boolean emergencyMode, ImageLoadListener callback) {
        SQLiteDatabase db = emergencyMode ?
                openEmergencyDb(appContext) :
                openServiceDb(appContext, service);

        if (db == null) {
            return new Scan[0];
        }

        String selectSQL = "SELECT * FROM scanData ORDER BY timestamp ASC LIMIT " + batchSize + " OFFSET 0";
        Cursor scansCSR = db.rawQuery(selectSQL, null);

        ArrayList<Scan> scans = new ArrayList<>();
        try {

            for(int rowNum=0;rowNum<scansCSR.getCount();rowNum++) {
                scansCSR.moveToPosition(rowNum);
                ContentValues scanValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(scansCSR, scanValues);

                Scan scan = new Scan(appContext, service, scanValues);
                if(scan.processAnswers(callback)){
                    scans.add(scan);
                }
                else {
                    break;
                }
            }

        } catch (Exception ex) {
            Log.e("readr", "Failure in CRSyncDBUtils.getDataInBatches", ex);
        }

        scansCSR.close();
        db.close();

        Scan[] result = new Scan[scans.size()];
        result = scans.toArray(result);

        return result;
    }

    /**
     * Opens the service's scans database file (getScansDbFileName) with the scan key. It returns
     * null on failure, and deleteScan and getScanBatch check for that.
     */
    public SQLiteDatabase openServiceDb(Context appContext, ServiceConfig service) {
        try {
            return TorvoVia.openLoginDatabase(appContext, service.getScansDbFileName(appContext), StringIds.scanDbKey, null);
        } catch (Exception ex) {
            Log.e("readr", "CRSyncDBUtils open DB failed.", ex);
            return null;
        }
    }

    /**
     * The emergency-mode counterpart, which opens the scan database named by EmodeManager and
     * returns null on failure.
     */
    public SQLiteDatabase openEmergencyDb(Context appContext) {
        try {
            return TorvoVia.openLoginDatabase(appContext, EmodeManager.getScanDbName(), StringIds.scanDbKey, null);
        } catch (Exception ex) {
            Log.e("readr", "CRSyncDBUtils open DB failed.", ex);
            return null;
        }
    }

    /**
     * Returns the newest scanData timestamp as text. The result is null when the table is empty,
     * since MAX over no rows is NULL, and also when db is null or the query fails.
     */
    public final String getMostRecentTimestamp(SQLiteDatabase db) {
        String result = null;
        String timestampField = "timestamp";
        try {
            if (db != null) {
                Cursor cursor = db.rawQuery(
                        "SELECT MAX(" + timestampField + ") AS " + timestampField + " FROM scanData",
                        null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(0);
                    }
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            Log.e("db", "getMostRecentScanTimestamp", ex);
        }

        return result;
    }

    /**
     * Decides whether a downloaded service database can be used without merging stored scans. It
     * returns false when a value-adding scan mask is configured and some scan's properties contain
     * mask_inserted, or when duplicate scans are off and any scan exists. A passed-in dbScan is
     * used and left open; when it is null and a context is given, each check opens and closes its
     * own copy, and with neither, the checks are skipped and the answer is true.
     */
    public boolean isDownloadAllowed(Context appContext, SQLiteDatabase dbScan) {
        boolean syncAllowed = true;
        boolean scansExist = false;
        boolean maskDataExists = false;

        // check for mask-inserted scans when a scan mask adds values
        if (service.scanMasks != null && service.scanMasks.size() > 0) {
            for (ScanMaskRule mask : (LinkedList<ScanMaskRule>) service.scanMasks) {
                if (mask.addValue) {
                    boolean closeDb = dbScan == null && appContext != null;
                    try {
                        if (closeDb) {dbScan = TorvoVia.openLoginDatabase(appContext, service.getScansDbFileName(appContext), StringIds.scanDbKey, null);}

                        if (dbScan != null) {
                            Cursor cursor = dbScan.query("scanData",
                                    new String[]{"properties"},
                                    "properties LIKE ?",
                                    new String[]{"%mask_inserted%"},
                                    null,
                                    null,
                                    null,
                                    "1"
                            );

                            if (cursor != null) {
                                int count = cursor.getCount();
                                cursor.close();

                                // dbScan goes back to null after closing, so the next mask rule or
                                // the duplicate check reopens the database instead of using a
                                // closed handle.
                                if (closeDb) {dbScan.close(); dbScan = null;}
                                if (count > 0) {
                                    maskDataExists = true;
                                }
                            } else {
                                if (closeDb) {dbScan.close(); dbScan = null;}
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("readr", "isDownloadAllowed Trouble", ex);
                    }

                }
            }
        }

        // don't sync if duplicates aren't allowed and scans exist
        if (service.isDuplicateScansOff()) {
            boolean closeDb = dbScan == null && appContext != null;
            try {
                if (closeDb) {dbScan = TorvoVia.openLoginDatabase(appContext, service.getScansDbFileName(appContext), StringIds.scanDbKey, null);}

                if (dbScan != null) {
                    scansExist = MainActivities.countScansInDatabase(dbScan) > 0;
                    if (closeDb) dbScan.close();
                }
            } catch (Exception ex) {
                Log.e("readr", "isDownloadAllowed Trouble", ex);
            }

        }

        syncAllowed = !maskDataExists && !scansExist;

        return syncAllowed;
    }

    /**
     * Sync needs the service's database info to be fetched successfully and a database status
     * above 1.
     */
    public boolean isSyncAllowed(Context appContext) {
        return service.fetchDbInfo(appContext) && service.getDbStatus(appContext) > 1;
    }

    /**
     * Installs a downloaded file as the service database. Nothing changes unless the file opens
     * and answers a query and the rename over the old path succeeds, with up to 2 retries. Only
     * then are the version, case flag and case check applied, and stored scans are merged if
     * isDownloadAllowed reports a conflict.
     */
    public boolean replaceDatabase(File newDbFile, String modHash, String modTimestamp, boolean useNocase, Context appContext) {
        if (isDatabaseAccessible(newDbFile)) {
            File oldDbFile = appContext.getDatabasePath(service.getDbFileName(appContext));
            if (AppUtils.renameWithRetries(newDbFile, oldDbFile, 2)) {

                // Apply new db properties here...
                service.saveDbMod(modHash, modTimestamp);
                service.caseSensitiveFlag = useNocase;
                service.checkDbCaseMatch();

                // Passing null makes isDownloadAllowed open the scans database itself.
                if (!isDownloadAllowed(appContext, null)) {
                    fixDownloadConflicts(appContext);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Checks a database that was downloaded straight to its final place, the way replaceDatabase
     * checks a moved one: it must open, and scans stored before it get merged into it. dbScan may
     * be null, and the scans database is then opened here.
     */
    public boolean verifyDatabase(Context appContext, SQLiteDatabase dbScan) {
        if (!isDatabaseReady(service, appContext)) {
            return false;
        }

        if (!isDownloadAllowed(appContext, dbScan)) {
            fixDownloadConflicts(appContext);
        }

        return true;
    }

    /**
     * Removes a service database that failed verification, so the next check reports it missing
     * and offers the download again.
     */
    public void cleanupDatabase(Context appContext) {
        appContext.deleteDatabase(service.getDbFileName(appContext));
    }

    /**
     * A scan whose tid already has a serviceData row raises that row's scancount by one. A scan
     * with no row is added only when its properties mark it mask_inserted, so other unknown tids
     * stay absent. Errors are logged.
     */
    public final void mergeConflictRow(SQLiteDatabase db, ContentValues scan) {
        String tid = scan.getAsString("tid");
        String properties = scan.getAsString("properties");
        try {
            ContentValues vds = selectValidationEntry(db, tid);
            if (vds != null) {
                updateScanCount(db, tid, true);
            } else {
                if (properties != null && properties.contains("mask_inserted")) {
                    insertMaskItem(db, scan);
                }
            }
        } catch (Exception ex) {
            Log.e("readr", "Trouble updating scancount while fixing download conflicts.", ex);
        }
    }

    /**
     * Collects the listed columns of every scan whose timestamp is at or before conflictTimestamp,
     * comparing as text. The list is empty when nothing matches or the query fails.
     */
    public final LinkedList<ContentValues> selectConflictScans(SQLiteDatabase db, String conflictTimestamp) {
        String[] cols =
                {"tid",
                        "ScanStatus",
                        "ResultText",
                        "timestamp",
                        "properties"};

        String where = "timestamp <= '" + conflictTimestamp + "'";

        LinkedList<ContentValues> result = new LinkedList<>();

        try {
            Cursor cursor = db.query("scanData", cols, where, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, cv);
                    result.add(cv);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e("readr", "Trouble selecting scans while fixing download conflicts.", ex);
        }

        return result;
    }

    /**
     * Looks up one serviceData row by tid under the service's collation and returns its tid and
     * ScanCount, or null when the row is absent or the query fails. LIMIT rides inside the
     * selection text.
     */
    public final ContentValues selectValidationEntry(SQLiteDatabase db, String tid) {

        String[] columns = {"tid", "ScanCount"};
        String where = "tid=? " + collateClause() + " LIMIT 1;";
        String[] whereArgs = {tid};

        ContentValues result = null;

        try {
            Cursor cursor =
                    db.query("serviceData",
                            columns,
                            where,
                            whereArgs,
                            null,
                            null,
                            null);

            if (cursor.moveToFirst()) {
                result = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, result);
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e("readr", "Trouble selecting validation entry while fixing download conflicts.", ex);
        }

        return result;
    }

    /**
     * Adds or subtracts one from a tid's scancount. A decrement also requires scancount>0, so a
     * row at 0 stays at 0 instead of going negative. Failures are logged.
     */
    public final void updateScanCount(SQLiteDatabase db, String tid, boolean increment) {
        try {
            String op = increment ? "+1" : "-1";
            String updateSql = "UPDATE serviceData SET scancount=`scancount`" +
                    op +
                    " WHERE " + "tid=? " + (increment ? " " : "AND scancount>0 ") + collateClause();
            db.execSQL(updateSql, new String[]{tid});
        } catch (Exception ex) {
            Log.e("readr", "Trouble incrementing scancount while fixing downlod conflicts.", ex);
        }
    }

    public final Context getAppContext() {
        return service.session.context;
    }

    /**
     * Deletes a tid inside the open sync transaction using the session collation, so in a NOCASE
     * session deleting abc also removes a row stored as ABC. The statement is compiled once and
     * rebound on each call.
     */
    public final void deleteRecord(SyncDownJsonParser.SyncValue item) {

        String collateClause = caseSensitive ? " COLLATE BINARY " : " COLLATE NOCASE ";
        String[] bindArgs = new String[]{
                item.value};

        if (deleteStatement == null) {
            deleteStatement = database.compileStatement("DELETE FROM serviceData WHERE tid=?" + collateClause);
        }

        deleteStatement.clearBindings();
        deleteStatement.bindAllArgsAsStrings(bindArgs);
        deleteStatement.execute();
    }

    /**
     * Inserts or replaces one downloaded row, and needs onSyncDetails to have opened database
     * first. All four values are bound as text; the INTEGER affinity of scancount and validity
     * stores numeric text such as 3 as an integer.
     */
    public final void insertRecord(SyncDownJsonParser.SyncValue item) {
        String[] bindArgs = new String[]{
                item.value,
                item.message,
                "" + item.scanCount,
                "" + item.validity
        };

        if (insertStatement == null) {
            insertStatement = database.compileStatement("insert OR replace into serviceData (tid, message, scancount, validity) Values(?,?,?,?)");
        }

        insertStatement.clearBindings();
        insertStatement.bindAllArgsAsStrings(bindArgs);
        insertStatement.execute();
    }
}
