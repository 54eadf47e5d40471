/*
 * Runs read queries against two SQLite databases held by MainActivities.instance, serviceData in
 * secondaryDatabase and scanData in scanDatabase, and turns the resulting cursors into JSONArrays.
 * It also inserts or replaces a single serviceData row. The filter methods build the WHERE text
 * and its list of bind arguments together, and both row converters close the cursor they are
 * given. When MainActivities.instance or the relevant database is null, every query returns an
 * empty JSONArray and insertValidation returns false.
 */
package com.norsatix.android.torvovia;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ScanQueries {

    /**
     * Column list for serviceData. The aliases value, response, isValid and scanCount become the
     * JSON keys that cursorToJson writes, and value is what ORDER BY value sorts on.
     */
    public static final String[] validationColumns = {
            "tid as value",
            "message as response",
            "validity as isValid",
            "scancount as scanCount"
    };

    /**
     * Column list for scanData. scanCursorToJson looks up the aliased names scanValue, scanStatus
     * and scanResponse plus answers and properties, so renaming an alias here breaks that lookup;
     * timestamp is selected but not read there.
     */
    public static final String[] scanDataColumns = {
            "tid as scanValue",
            "ScanStatus as scanStatus",
            "ResultText as scanResponse",
            "timestamp",
            "answers",
            "properties"
    };

    /**
     * Filters serviceData by tid and message, each matched exactly or as a substring, and
     * optionally by validity. Each whereArgs.add sits after its && tests, so an argument is added
     * only when its clause is emitted, which keeps arguments in placeholder order. Because add on
     * a LinkedList returns true, it never suppresses a clause.
     */
    public static JSONArray queryValidations(String tid, boolean exactTid, String message, boolean exactMessage, String validity, String limit, boolean or) {
        MainActivities ma = MainActivities.instance;
        SQLiteDatabase db = ma != null ? ma.secondaryDatabase : null;
        List<String> whereArgs = new LinkedList<>();

        if (db != null) {
            // A null limit means up to 100000 rows.
            limit = limit == null ? "100000" : limit;
            String logic = "AND";
            // OR joins the message clause only when both filters are given; otherwise message is
            // ANDed.
            if (or && tid != null && message != null)
                logic = "OR";

            // The leading 1 lets every clause begin with AND or OR. Example: tid AB as a
            // substring, message x exact, or true and no validity gives 1 AND tid LIKE ? OR
            // message=? with arguments %AB% and x. AND binds tighter, so a row passes on either
            // test. ORDER BY and LIMIT ride inside the selection text.
            String selectSQL =
                    "(1 " +
                            (tid != null && exactTid && whereArgs.add(tid) ? "AND tid=?" + collateClause() : "") +
                            (tid != null && !exactTid && whereArgs.add("%" + tid + "%") ? "AND tid LIKE ? " : "") +
                            (message != null && exactMessage && whereArgs.add(message) ? logic + " message=?" + collateClause() : "") +
                            (message != null && !exactMessage && whereArgs.add("%" + message + "%") ? logic + " message LIKE ? " : "") +
                            ") " + (validity != null && whereArgs.add(validity) ? "AND validity=? " : "") +
                            collateClause() +
                            " ORDER BY value LIMIT " + limit + ";";

            Cursor csr = db.query("serviceData", validationColumns, selectSQL, whereArgs.toArray(new String[0]), null, null, null);
            return cursorToJson(csr);
        }

        return new JSONArray();
    }

    /**
     * The caller supplies raw WHERE text, which is used as is with no bind arguments. The
     * collation, ORDER BY (default value) and LIMIT (default 100000) are appended to it.
     */
    public static JSONArray queryValidationsWhere(String whereClause, String orderBy, String limit) {
        MainActivities ma = MainActivities.instance;
        SQLiteDatabase db = ma != null ? ma.secondaryDatabase : null;

        if (db != null) {
            limit = limit == null ? "100000" : limit;
            orderBy = orderBy == null ? "value" : orderBy;

            String selectSQL = whereClause + collateClause() + " ORDER BY " + orderBy + " LIMIT " + limit + ";";
            Cursor csr = db.query("serviceData", validationColumns, selectSQL, null, null, null, null);
            return cursorToJson(csr);
        }
        return new JSONArray();
    }

    /**
     * Adds or replaces the serviceData row for tid; CONFLICT_REPLACE overwrites a row that
     * collides on a unique column. Returns true only for a positive row id. A blank tid, blank
     * isValid or scanCount, validity other than 0 or 1, a negative count, or non-numeric text (its
     * NumberFormatException is caught and logged) all leave id at -1 and give false.
     */
    public static boolean insertValidation(String tid, String message, String isValid, String scanCount) {
        boolean success = true;
        long id = -1;

        try {
            MainActivities ma = MainActivities.instance;
            SQLiteDatabase db = ma != null ? ma.secondaryDatabase : null;

            if (db != null && AppUtils.isNotBlank(tid)) {
                // A blank message is stored as an empty string, not rejected.
                if (!AppUtils.isNotBlank(message))
                    message = "";

                if (AppUtils.isNotBlank(isValid) && AppUtils.isNotBlank(scanCount)) {
                    int valInt = Integer.parseInt(isValid);
                    int scanCountInt = Integer.parseInt(scanCount);

                    if ((valInt == 0 || valInt == 1) && scanCountInt >= 0) {
                        ContentValues vd = new ContentValues();
                        vd.put("tid", tid);
                        vd.put("message", message);
                        vd.put("validity", valInt);
                        vd.put("scancount", scanCountInt);
                        id = db.insertWithOnConflict("serviceData", null, vd, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }

        } catch (Exception ex) {
            Log.e("readr", "COV upload error", ex);
        }

        return id <= 0 ? false : success;
    }

    /**
     * Picks the collation appended to tid and message comparisons. BINARY, which is
     * case-sensitive, is used when the current service says so; NOCASE is used otherwise,
     * including when no service is set.
     */
    public static String collateClause() {
        ServiceConfig svc = MainActivities.instance.service;
        return svc != null && svc.isCaseSensitive() ? " COLLATE BINARY " : " COLLATE NOCASE ";
    }

    /**
     * Turns every row into a JSONObject keyed by column name, reading each value as a string and
     * turning null into an empty string, then closes the cursor. A column that fails to read is
     * logged and left out, but the row is still added. An empty cursor is already past its last
     * row after moveToFirst, so it yields an empty array.
     */
    public static JSONArray cursorToJson(Cursor csr) {
        JSONArray result = new JSONArray();
        csr.moveToFirst();

        while ( !csr.isAfterLast() ) {
            int totalColumn = csr.getColumnCount();
            JSONObject rowObject = new JSONObject();

            for ( int i = 0;  i < totalColumn; i++ ) {
                try {
                    String colName = csr.getColumnName(i);
                    if (colName != null) {
                        String val = csr.getString(i);
                        rowObject.put(colName, val != null ? val : "");
                    }
                } catch (Exception ex) {
                    Log.e("readr", "getResultsAndClose trouble", ex);
                }
            }

            result.put(rowObject);
            csr.moveToNext();
        }
        csr.close();
        return result;
    }

    /**
     * Builds each row through ScanValidator.makeScanRecord with the current service config,
     * reading columns by their scanDataColumns aliases. getColumnIndexOrThrow throws if the cursor
     * lacks one of them, and nothing here catches it.
     */
    public static JSONArray scanCursorToJson(Cursor csr) {
        JSONArray result = new JSONArray();
        csr.moveToFirst();
        while (!csr.isAfterLast()) {
            String scan = csr.getString(csr.getColumnIndexOrThrow("scanValue"));
            String status = csr.getString(csr.getColumnIndexOrThrow("scanStatus"));
            String response = csr.getString(csr.getColumnIndexOrThrow("scanResponse"));
            String answers = csr.getString(csr.getColumnIndexOrThrow("answers"));
            String properties = csr.getString(csr.getColumnIndexOrThrow("properties"));

            MainActivities ma = MainActivities.instance;
            ServiceConfig config = ma.service;

            JSONObject resultItem = ScanValidator.makeScanRecord(scan, status, response, answers, properties, config);

            result.put(resultItem);
            csr.moveToNext();
        }
        csr.close();
        return result;
    }

    /**
     * Uses the same clause-building scheme as queryValidations, against scanData in scanDatabase.
     * Message is matched against ResultText and status against ScanStatus. No collation or ORDER
     * BY is added, so row order is left to SQLite.
     */
    public static JSONArray queryScans(String tid, boolean exactTid, String message, boolean exactMessage, String status, String limit, boolean or) {
        MainActivities ma = MainActivities.instance;
        SQLiteDatabase db = ma != null ? ma.scanDatabase : null;
        List<String> whereArgs = new LinkedList<>();

        if (db != null) {
            limit = limit == null ? "100000" : limit;
            String logic = "AND";
            if (or && tid != null && message != null)
                logic = "OR";

            String selectSQL =
                    "(1 " +
                            (tid != null && exactTid && whereArgs.add(tid) ? "AND tid=? " : "") +
                            (tid != null && !exactTid && whereArgs.add("%" + tid + "%") ? "AND tid LIKE ? " : "") +
                            (message != null && exactMessage && whereArgs.add(message) ? logic + " ResultText=? " : "") +
                            (message != null && !exactMessage && whereArgs.add("%" + message + "%") ? logic + " ResultText LIKE ? " : "") +
                            ") " + (status != null && whereArgs.add(status) ? "AND ScanStatus=? " : "") +
                            "LIMIT " + limit + ";";

            Cursor csr = db.query("scanData", scanDataColumns, selectSQL, whereArgs.toArray(new String[0]), null, null, null);
            return scanCursorToJson(csr);
        }

        return new JSONArray();
    }

    /**
     * Takes raw WHERE text as queryValidationsWhere does, but sorts oldest first by timestamp
     * unless orderBy is given.
     */
    public static JSONArray queryScansWhere(String whereClause, String orderBy, String limit) {
        MainActivities ma = MainActivities.instance;
        SQLiteDatabase db = ma != null ? ma.scanDatabase : null;

        if (db != null) {
            limit = limit == null ? "100000" : limit;
            orderBy = orderBy == null ? "timestamp ASC" : orderBy;

            String selectSQL = whereClause + collateClause() + " ORDER BY " + orderBy + " LIMIT " + limit + ";";
            Cursor csr = db.query("scanData", scanDataColumns, selectSQL, null, null, null, null);
            return scanCursorToJson(csr);
        }
        return new JSONArray();
    }
}
