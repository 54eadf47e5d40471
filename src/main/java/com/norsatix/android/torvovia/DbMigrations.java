package com.norsatix.android.torvovia;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedList;

/**
 * Rebuilds the scanData table when its stored CREATE text differs from the expected one, keeping
 * data in shared columns. Also renames database files.
 */
public abstract class DbMigrations {

    // extracted common columns from two tables
    public static LinkedList commonColumns(SQLiteDatabase db, String table1, String table2) {
        // query at most one row from each table to get the lists of columns
        Cursor cur1 = db.query(table1, null, null, null, null, null, null, "1");
        Cursor cur2 = db.query(table2, null, null, null, null, null, null, "1");
        String[] cols1 = (cur1 == null) ? new String[] {} : cur1.getColumnNames();
        String[] cols2 = (cur2 == null) ? new String[] {} : cur2.getColumnNames();
        if (cur1 != null) cur1.close();
        if (cur2 != null) cur2.close();
        LinkedList list = new LinkedList();
        // Names match case-insensitively, as in SQLite, and keep table1's spelling and order. For
        // example, "ID","code" against "id","name" gives ["ID"].
        for (String col1 : cols1)
            for (String col2 : cols2)
                if (col1.equalsIgnoreCase(col2))
                    list.add(col1);
        return list;
    }

    // only the "scanData" table is migrated
    public static boolean isScanDataTable(String tableName) {
        return "scanData".equals(tableName);
    }

    // get SQL CREATE TABLE statement for a table in a database
    public static String getTableSql(SQLiteDatabase db, String tableName) {
        // stringForQuery throws SQLiteDoneException when no sqlite_master row has this name.
        return DatabaseUtils.stringForQuery(db, "SELECT sql FROM sqlite_master WHERE name=?", new String[]{tableName});
    }

    // returns modified SQL statement
    public static String toTempTableSql(String sql, String tableName) {
        // insert "TEMPORARY" after the "CREATE" word
        // and add 2 to the table name
        return sql.replace("CREATE TABLE " + tableName, "CREATE TEMPORARY TABLE " + tableName + "2");
    }

    /**
     * Renames siblings whose names start with the file name and are longer, e.g. "old.db-journal"
     * becomes "new.db-journal". The main file is excluded.
     */
    public static void renameDatabaseFiles(File src, String newName) {
        File dirFile = src.getParentFile();
        if (dirFile == null)
            return;
        final String fileName = src.getName();
        File[] matchingFiles = dirFile.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return (name.length() > fileName.length())  &&  name.startsWith(fileName);
            }
        });
        for (File file : matchingFiles) {
            file.renameTo(new File(dirFile, file.getName().replace(fileName, newName)));
        }
    }

    public static String renameDatabase(Context context, String src, String dest) {
        File newFile = context.getDatabasePath(dest);
        if (newFile.exists())
            return dest;
        File oldFile = context.getDatabasePath(src);
        if (!oldFile.exists())
            return dest;
        // Companion files move before the main file. The result is src only when the main rename
        // fails.
        renameDatabaseFiles(oldFile, dest);
        return oldFile.renameTo(newFile) ? dest : src;
    }

    public static SQLiteDatabase migrateSharedColumns(Context context, String src, String tbl, SQLiteDatabase db, String createTableSql) {
        if (!isScanDataTable(tbl))
            return db;
        String oldSql = getTableSql(db, tbl);
        // The whole text is compared, so a difference in whitespace alone still triggers a
        // rebuild.
        if (oldSql == null || createTableSql == null || oldSql.equalsIgnoreCase(createTableSql)) // no changes in database?
            return db;
        try {
            // create a new and temporary table from the ‘expected’ creation SQL statement
            db.execSQL(toTempTableSql(createTableSql, tbl));
            // get the column names that exist in the old, and the new temporary table
            LinkedList list = commonColumns(db, tbl, tbl + "2");
            // if no column name is shared between the old and the new table … then simply keep the old table
            // otherwise create a new ScanData table with all the common columns between the old and new table and copy the common rows from the old table to the new one
            if (list.size() > 0)
                alterTable(db, tbl, list, createTableSql);
        } catch (Exception e) {
            Log.e("db", "Shared Columns Test FAIL", e);
            // the existing database is kept
        }
        return db;
    }

    // Changes table, keeping column arrangement of alterStatement and
    // transferring the data of the common columns to the new table
    // Backup table, drop old table, create new table, insert in database with default and copied values, drop backup table
    public static synchronized void alterTable(SQLiteDatabase db, String table, LinkedList columns, String alterStatement) {
        String columnNames = (String)(columns.get(0));
        for (int i = 1; i<columns.size(); i++) {
            columnNames = columnNames+","+(String)(columns.get(i));
        }
        String sqlAlter =
                 "CREATE TEMPORARY TABLE "+table+"_backup("+columnNames+");\n" //creating temp table  
                +"INSERT INTO "+table+"_backup SELECT "+columnNames+" FROM "+table+";\n" //inserting into temp table  
                +"DROP TABLE "+table+";\n" //dropping main table  
                +alterStatement+";\n" //create main table with updated columns
                +"INSERT INTO "+table+"("+columnNames+") SELECT "+columnNames+" FROM "+table+"_backup;\n" //transferring data into main table  
                +"DROP TABLE "+table+"_backup;"; //remove backup table
        db.beginTransaction();
        try
        {
            String[] statements = sqlAlter.split(";\n"); //split statements into single statements for execution
            for (String sql : statements) {
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            // A failure rolls back every step, including the DROP, so the old table and its rows
            // survive. The error is only logged.
            Log.e("db", "Error executing ALTER_TABLE",e);
        } finally {
            db.endTransaction();
        }
    }

}
