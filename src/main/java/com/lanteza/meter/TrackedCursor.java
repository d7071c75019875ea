/*
 * Wraps SQLite cursors and keeps every open one, with its SQL, in a shared set, so openQueries can
 * list the queries not yet closed. query opens and registers a cursor, close closes and
 * unregisters it, and the getters read straight from the cursor.
 */
package com.lanteza.meter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

final class TrackedCursor {

    private static final Set openCursors = new HashSet();
    private String sql;
    private Cursor cursor;

    static String openQueries() {
        String sqlList = "";
        // Joins the SQL texts with semicolons; the result is an empty string when nothing is open.
        for (TrackedCursor tc : (Set<TrackedCursor>) openCursors) {
            sqlList = AppUtils.appendWithSeparator(sqlList, "; ", tc.sql);
        }
        return sqlList;
    }

    static TrackedCursor query(SQLiteDatabase db, String sql, String[] params) {
        // Returns null and registers nothing when there is no database or when rawQuery returns no
        // cursor.
        if (db != null) {
            Cursor cursor = db.rawQuery(sql, params);
            if (cursor != null) {
                TrackedCursor tc = new TrackedCursor();
                tc.cursor = cursor;
                tc.sql = sql;
                openCursors.add(tc);
                return tc;
            }
        }
        return null;
    }

    void close() {
        // A second close does nothing, because the cursor is already null.
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
            openCursors.remove(this);
        }
    }

    byte[] getBlob(int columnIndex) {
        byte[] blob = this.cursor.getBlob(columnIndex);
        // a single zero byte stands for an empty blob
        return (blob != null && blob.length == 1 && blob[0] == 0) ? new byte[0] : blob;
    }

    /**
     * This getter and the others need an open cursor, because close sets it to null.
     */
    double getDouble(int columnIndex) {
        return this.cursor.getDouble(columnIndex);
    }

    float getFloat(int columnIndex) {
        return this.cursor.getFloat(columnIndex);
    }

    int getInt(int columnIndex) {
        return this.cursor.getInt(columnIndex);
    }

    long getLong(int columnIndex) {
        return this.cursor.getLong(columnIndex);
    }

    String getString(int columnIndex) {
        return this.cursor.getString(columnIndex);
    }

    boolean isAfterLast() {
        return this.cursor.isAfterLast();
    }

    boolean moveToFirst() {
        return this.cursor.moveToFirst();
    }

    boolean moveToNext() {
        return this.cursor.moveToNext();
    }
}
