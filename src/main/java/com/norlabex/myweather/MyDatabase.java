/*
 * Wraps the SQLite file myweather.db and builds its schema in init_db rather than onCreate, so
 * callers construct it and then call init_db before reading tables, as each activity here does.
 * select returns rows as ContentValues, the form used for bookmarks, info and params throughout.
 * update_param writes both the param table and the in-memory param map, so the map follows only
 * changes made through this instance.
 */
package com.norlabex.myweather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's SQLite store: bookmarks, the one-row device info and the params, which are also kept
 * in memory in {@link #param}.
 */
public class MyDatabase extends SQLiteOpenHelper {

    /**
     * Filled by init_db and kept in step by update_param. A write made through another MyDatabase
     * instance reaches this map only when init_db runs again.
     */
    public HashMap<String, String> param = new HashMap<String, String>();
    private Variable variable = new Variable();

    public MyDatabase(Context context) {
        super(context, "myweather.db", null, 1);
    }

    /**
     * Left empty because init_db creates every table, and it can run on each start since each
     * statement uses IF NOT EXISTS.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates the tables and default rows that are missing, then loads every param.
     */
    public void init_db() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (id TEXT PRIMARY KEY, location TEXT, lat REAL, lng REAL, alert INTEGER, alert_dt TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS info (token TEXT, json TEXT, version TEXT, setting TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS param (field TEXT PRIMARY KEY, value TEXT)");

        // The info table holds one row. It gets a blank row only when it is empty, and update_info
        // changes every row because it has no where clause.
        if (DatabaseUtils.queryNumEntries(db, "info") == 0) {
            ContentValues info = new ContentValues();
            info.put("token", "");
            info.put("json", "");
            info.put("version", "");
            info.put("setting", "");
            db.insert("info", null, info);
        }

        String[][] defaults = {
                {variable.param_map_zoom, variable.no},
                {variable.param_radar_transparency, String.valueOf(variable.radar_transparency)},
                {variable.param_marker_transparency, String.valueOf(variable.marker_transparency)},
                {variable.param_text_speed, String.valueOf(variable.value_text_speed_medium)},
                {variable.param_offline_map, variable.no}};
        // field is the primary key, so CONFLICT_IGNORE keeps any value already stored. Defaults
        // therefore fill in only fields that are missing and never overwrite a saved choice.
        for (String[] row : defaults) {
            ContentValues values = new ContentValues();
            values.put("field", row[0]);
            values.put("value", row[1]);
            db.insertWithOnConflict("param", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }

        // Reads every param row, including fields that are not in the defaults, so the map mirrors
        // the whole table.
        for (ContentValues row : select("param", null, null, null, 0)) {
            param.put(row.getAsString("field"), row.getAsString("value"));
        }
    }

    /**
     * Rows of a table as ContentValues; a limit of 0 returns every row.
     */
    public List<ContentValues> select(String table, String where, String[] whereArgs, String orderBy, int limit) {
        List<ContentValues> result = new ArrayList<ContentValues>();
        // A null limit means no LIMIT clause, so 0 or any negative limit returns every row; a
        // limit of 1 becomes the clause "1".
        Cursor cursor = getReadableDatabase().query(table, null, where, whereArgs, null, null, orderBy, limit > 0 ? String.valueOf(limit) : null);
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            result.add(row);
        }
        cursor.close();
        return result;
    }

    public void replace_bookmark(ContentValues bookmark) {
        // SQLite REPLACE deletes any row with the same id and inserts a new one. Columns missing
        // from the ContentValues become null rather than keeping their old values.
        getWritableDatabase().replace("bookmark", null, bookmark);
    }

    public void delete(String table, String where, String[] whereArgs) {
        getWritableDatabase().delete(table, where, whereArgs);
    }

    public ContentValues get_info() {
        List<ContentValues> result = select("info", null, null, null, 1);
        // Returns an empty ContentValues when the table has no row, so callers reading a field get
        // null instead of an index error.
        return result.size() > 0 ? result.get(0) : new ContentValues();
    }

    public void update_info(ContentValues info) {
        // With no where clause this updates every row, which is the one row that init_db ensures.
        getWritableDatabase().update("info", info, null, null);
    }

    public void update_param(String field, String value) {
        ContentValues values = new ContentValues();
        values.put("field", field);
        values.put("value", value);
        // REPLACE on the field primary key inserts or overwrites. The map is then updated so the
        // param map and the table agree.
        getWritableDatabase().replace("param", null, values);
        param.put(field, value);
    }
}
