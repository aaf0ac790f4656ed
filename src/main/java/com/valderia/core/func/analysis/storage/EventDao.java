/*
 * Stores analytics events in SQLite through EventDatabaseHelper: insert writes a row keyed by the
 * event's uuid, getAll reads the rows back ordered by _id, delete removes by uuid, and insertAll
 * and deleteAll run many such calls inside one transaction.
 */
package com.valderia.core.func.analysis.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valderia.core.func.analysis.comman.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Events in the tb_event table: one row per event, its log_id as uuid and its JSON as content.
 */
public class EventDao {

    private static final String TABLE = "tb_event";

    private final EventDatabaseHelper helper;

    public EventDao(Context context) {
        helper = new EventDatabaseHelper(context);
    }

    /**
     * In insertion order.
     */
    public List<Event> getAll() {
        List<Event> events = new ArrayList<Event>();
        // Only the content column is read; each Event is rebuilt from its stored JSON text.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"content"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                events.add(new Event(cursor.getString(0)));
            }
        } finally {
            // The finally closes the cursor even when building an Event throws.
            cursor.close();
        }
        return events;
    }

    public boolean insert(Event event) {
        ContentValues values = new ContentValues();
        values.put("uuid", event.getUuid());
        values.put("content", event.getData().toString());
        // SQLiteDatabase.insert returns -1 on error, which becomes false.
        return helper.getWritableDatabase().insert(TABLE, null, values) != -1;
    }

    public boolean delete(Event event) {
        // False when no row has that uuid.
        return helper.getWritableDatabase().delete(TABLE, "uuid = ?", new String[]{event.getUuid()}) > 0;
    }

    /**
     * All or none, in one transaction.
     */
    public boolean insertAll(List<Event> events) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Event event : events) {
                // Returning here skips setTransactionSuccessful, so endTransaction rolls back the
                // rows already inserted in this batch.
                if (!insert(event)) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    public boolean deleteAll(List<Event> events) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Event event : events) {
                // Per-event results are not checked: a uuid with no row does not stop the batch,
                // and the method still returns true.
                delete(event);
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }
}
