/*
 * Stores the vehicle trackers of alerts in a local SQLite table with one row per alert, vehicle
 * and direction. findTracker reads a row back into a VehicleTracker, saveTracker inserts a row or
 * replaces the one with the same key, and deleteTracker removes all rows of an alert. A null
 * direction is stored as the empty string by key, so lookups and saves match only because both go
 * through it. The writable database is opened in the constructor and kept open until close.
 */
package tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/**
 * Keeps the vehicle trackers of running alerts between the alert service's steps.
 */
public class VehicleTrackerStore {
    private final SQLiteDatabase database;

    public VehicleTrackerStore(Context context) {
        database = new TrackersDatabaseHelper(context).getWritableDatabase();
    }

    /**
     * Returns null when this alert has no tracker for the vehicle.
     */
    public VehicleTracker findTracker(int alertId, String vehicle, String direction) {
        VehicleTracker tracker = null;
        // Columns are read back by position: 0 active, 1 fix_count, 2 last_fix.
        Cursor cursor = database.query("trackers", new String[]{"active", "fix_count", "last_fix"},
                "alert_id=? AND vehicle=? AND direction=?",
                new String[]{Integer.toString(alertId), vehicle, key(direction)}, null, null, null);
        // The primary key allows at most one matching row, so only the first row is read.
        if (cursor.moveToFirst()) {
            tracker = new VehicleTracker(alertId, vehicle, direction);
            tracker.active = cursor.getInt(0) == 1;
            tracker.count = cursor.getInt(1);
            // last_fix holds epoch milliseconds; SQL NULL stays a null Date.
            tracker.lastFix = cursor.isNull(2) ? null : new Date(cursor.getLong(2));
        }
        cursor.close();
        return tracker;
    }

    public void saveTracker(VehicleTracker tracker) {
        ContentValues values = new ContentValues();
        values.put("alert_id", tracker.alertId);
        values.put("vehicle", tracker.vehicle);
        values.put("direction", key(tracker.direction));
        values.put("active", tracker.active ? 1 : 0);
        values.put("fix_count", tracker.count);
        values.put("last_fix", tracker.lastFix != null ? tracker.lastFix.getTime() : null);
        // CONFLICT_REPLACE overwrites the row with the same (alert_id, vehicle, direction), so
        // saving twice keeps a single row.
        database.insertWithOnConflict("trackers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteTracker(int alertId) {
        database.delete("trackers", "alert_id=?", new String[]{Integer.toString(alertId)});
    }

    public void close() {
        database.close();
    }

    private static String key(String direction) {
        return direction != null ? direction : "";
    }

    private static class TrackersDatabaseHelper extends SQLiteOpenHelper {
        TrackersDatabaseHelper(Context context) {
            super(context, "trackers.sqlite", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The composite primary key is what makes saveTracker's replace act as an update.
            db.execSQL("CREATE TABLE trackers(alert_id INTEGER, vehicle TEXT, direction TEXT, active INTEGER, "
                    + "fix_count INTEGER, last_fix INTEGER, PRIMARY KEY(alert_id, vehicle, direction))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
