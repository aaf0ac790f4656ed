/*
 * Opens the AnalyzeEvent.db SQLite file at version 1 with one tb_event table, which holds an
 * autoincrement id, a uuid and a text content for each event.
 */
package com.valderia.core.func.analysis.storage;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDatabaseHelper extends SQLiteOpenHelper {

    EventDatabaseHelper(Context context) {
        this(context, null);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists tb_event" +

                "(_id integer primary key autoincrement," +
                "uuid text,content text)");
    }

    /**
     * With the version fixed at 1 this never runs; a schema change needs a higher version and
     * upgrade steps here.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // do nothing

    }

    EventDatabaseHelper(Context context, DatabaseErrorHandler errorHandler) {
        super(context, "AnalyzeEvent.db", null, 1, errorHandler);
    }
}
