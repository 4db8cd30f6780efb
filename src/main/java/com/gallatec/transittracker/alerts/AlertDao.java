/*
 * Persists alert definitions in a local SQLite table and rebuilds them from it. The constructor
 * opens the database through the nested helper, which creates or migrates the table, and compiles
 * one insert and one update statement that save reuses, choosing between them by whether the
 * alert's index is -1. get and getAll read rows through ALERT_COLUMNS and the matching index
 * constants, and fill objects that newDefinition supplies from the subclass. Days and flags are
 * stored as 0 or 1, times as epoch milliseconds and the trigger type as its enum ordinal.
 */
package com.gallatec.transittracker.alerts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import app.geo.GeoPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Subclasses choose only the concrete AlertDefinition type; all SQL and column mapping stay in
 * this class.
 */
public abstract class AlertDao {
	private SQLiteDatabase database;
	private SQLiteStatement insertStatement;
	private SQLiteStatement updateStatement;

	public AlertDao(Context context) {
		// getWritableDatabase runs onCreate or onUpgrade first when needed, so the statements
		// below compile against a table that already has the direction column.
		database = new AlertsDatabaseHelper(context).getWritableDatabase();
		// The twenty placeholders follow the column list, and save binds them by these positions.
		// OR IGNORE overrides the table's ON CONFLICT REPLACE, so an insert matching an existing
		// row on the unique key adds nothing and executeInsert returns -1.
		insertStatement = database.compileStatement("INSERT OR IGNORE INTO alerts("
				+ "description, route_number, stop_number, direction, stop_latitude, stop_longitude, " +
				                                                        "type, minutes, miles, start," +
				" end, sunday, monday, tuesday, wednesday, thursday, friday, saturday, enabled, error)" +
				" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		// Uses the same first twenty positions as the insert, with the row id at 21. There is no
		// OR clause here, so the table's REPLACE applies: an update that makes this row match
		// another on the unique key deletes that other row.
		updateStatement = database.compileStatement("UPDATE alerts SET " +
				                                            "description = ?, route_number = ?, stop_number = ?, direction = ?, " +
				                                            "stop_latitude = ?, stop_longitude = ?, " +
				                                            "type = ?, minutes = ?, miles = ?, start = ?, end = ?, sunday = ?, " +
				                                            "monday = ?, tuesday = ?, wednesday = ?, thursday = ?, friday = ?, " +
				                                            "saturday = ?, enabled = ?, error = ? WHERE _id = ?");
	}

	public void close() {
		database.close();
	}

	/**
	 * get and getAll fill whatever this returns through updateAll, so each call must return a new
	 * instance, or getAll's list would hold one object many times.
	 */
	protected abstract AlertDefinition newDefinition();

	/**
	 * The id goes in as a selection argument, so the locale's digits play no part.
	 */
	public void delete(int alertId) {
		// An id with no matching row deletes nothing and raises no error.
		database.delete("alerts", "_id=?", new String[]{Integer.toString(alertId)});
	}

	/**
	 * Returns null when no row has this id; _id is the primary key, so at most one row can match.
	 */
	public AlertDefinition get(final int id) {
		AlertDefinition definition = null;
		Cursor cursor = database.query("alerts", ALERT_COLUMNS, "_id=?", new String[]{Integer.toString(id)}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				definition = newDefinition();
				// Arguments follow the index constants. The trip id comes from the direction
				// column, and TYPE is an ordinal, so reordering AlertTrigger would change what
				// stored rows mean. The day array runs from Sunday at index 0 to Saturday at index
				// 6, the order save writes.
				definition.updateAll(cursor.getInt(ID),
									 cursor.getString(TITLE),
									 cursor.getString(ROUTE_NUMBER),
									 cursor.getString(STOP_NUMBER),
									 cursor.getString(TRIP_ID),
									 new GeoPoint(cursor.getDouble(LATITUDE), cursor.getDouble(LONGITUDE)),
									 AlertDefinition.AlertTrigger.values()[cursor.getInt(TYPE)],
									 cursor.getInt(MINUTES),
									 cursor.getDouble(DISTANCE),
									 new Date(cursor.getLong(START_TIME)),
									 new Date(cursor.getLong(END_TIME)),
									 new boolean[]{cursor.getInt(SUNDAY) == 1,
												   cursor.getInt(MONDAY) == 1,
												   cursor.getInt(TUESDAY) == 1,
												   cursor.getInt(WEDNESDAY) == 1,
												   cursor.getInt(THURSDAY) == 1,
												   cursor.getInt(FRIDAY) == 1,
												   cursor.getInt(SATURDAY) == 1},
									 cursor.getInt(ENABLED) == 1,
									 cursor.getString(ERROR));

			}
			if (!cursor.isClosed())
				cursor.close();
		}
		return definition;
	}

	/**
	 * No orderBy is passed, so rows come back in SQLite's default order; an empty table yields an
	 * empty list, not null.
	 */
	public List<AlertDefinition> getAll() {
		List<AlertDefinition> alerts = new ArrayList<>();
		Cursor cursor = database.query("alerts", ALERT_COLUMNS, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				AlertDefinition definition = newDefinition();
				definition.updateAll(cursor.getInt(ID),
									 cursor.getString(TITLE),
									 cursor.getString(ROUTE_NUMBER),
									 cursor.getString(STOP_NUMBER),
									 cursor.getString(TRIP_ID),
									 new GeoPoint(cursor.getDouble(LATITUDE), cursor.getDouble(LONGITUDE)),
									 AlertDefinition.AlertTrigger.values()[cursor.getInt(TYPE)],
									 cursor.getInt(MINUTES),
									 cursor.getDouble(DISTANCE),
									 new Date(cursor.getLong(START_TIME)),
									 new Date(cursor.getLong(END_TIME)),
									 new boolean[]{cursor.getInt(SUNDAY) == 1,
												   cursor.getInt(MONDAY) == 1,
												   cursor.getInt(TUESDAY) == 1,
												   cursor.getInt(WEDNESDAY) == 1,
												   cursor.getInt(THURSDAY) == 1,
												   cursor.getInt(FRIDAY) == 1,
												   cursor.getInt(SATURDAY) == 1},
									 cursor.getInt(ENABLED) == 1,
									 cursor.getString(ERROR));
				alerts.add(definition);
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed())
			cursor.close();

		return alerts;
	}

	/**
	 * An index of -1 marks an alert that has not been stored: it is inserted and takes the new row
	 * id. Any other index updates that row. Returns the alert's index after saving.
	 */
	public int save(AlertDefinition alert) {
		SQLiteStatement statement = updateStatement;
		if (alert.getIndex() == -1)
			statement = insertStatement;

		// Every position is rebound on each call because both statements are reused across saves
		// and would otherwise keep earlier values. Title, route and stop go through bindString,
		// which rejects null.
		statement.bindString(1, alert.getTitle());
		statement.bindString(2, alert.getRouteNumber());
		statement.bindString(3, alert.getStopNumber());
		if (alert.getTripId() != null)
			statement.bindString(4, alert.getTripId());
		else
			statement.bindNull(4);
		statement.bindDouble(5, alert.getLocation().getLatitude());
		statement.bindDouble(6, alert.getLocation().getLongitude());
		statement.bindLong(7, alert.getType().ordinal());
		statement.bindLong(8, alert.getTimeWindow());
		statement.bindDouble(9, alert.getDistance());
		statement.bindLong(10, alert.getStartTime().getTime());
		statement.bindLong(11, alert.getEndTime().getTime());
		// Days go to positions 12 to 18, Sunday first: with i = 3, Wednesday is bound to 15, the
		// wednesday column. getDays() must have at least seven entries.
		for (int i = 0; i < 7; i++)
			statement.bindLong(12 + i, alert.getDays()[i] ? 1 : 0);
		statement.bindLong(19, alert.isEnabled() ? 1 : 0);
		if (alert.getError() == null)
			statement.bindNull(20);
		else
			statement.bindString(20, alert.getError());

		// The 64-bit row id is narrowed to int; an ignored insert yields -1, so the alert keeps
		// its unsaved index.
		if (alert.getIndex() == -1)
			alert.setIndex((int) statement.executeInsert());
		else {
			// Position 21 exists only in the update statement, so it is bound only on this branch.
			statement.bindLong(21, alert.getIndex());
			statement.execute();
		}
		return alert.getIndex();
	}

	/**
	 * The order here must match the index constants below, which get and getAll use to read cursor
	 * columns by position.
	 */
	private final static String[] ALERT_COLUMNS = new String[]{"_id",
															   "description",
															   "route_number",
															   "stop_number",
															   "direction",
															   "stop_latitude",
															   "stop_longitude",
															   "type",
															   "minutes",
															   "miles",
															   "start",
															   "end",
															   "sunday",
															   "monday",
															   "tuesday",
															   "wednesday",
															   "thursday",
															   "friday",
															   "saturday",
															   "enabled",
															   "error"};
	private final static int ID = 0;
	private final static int TITLE = 1;
	private final static int ROUTE_NUMBER = 2;
	private final static int STOP_NUMBER = 3;
	private final static int TRIP_ID = 4;
	private final static int LATITUDE = 5;
	private final static int LONGITUDE = 6;
	private final static int TYPE = 7;
	private final static int MINUTES = 8;
	private final static int DISTANCE = 9;
	private final static int START_TIME = 10;
	private final static int END_TIME = 11;
	private final static int SUNDAY = 12;
	private final static int MONDAY = 13;
	private final static int TUESDAY = 14;
	private final static int WEDNESDAY = 15;
	private final static int THURSDAY = 16;
	private final static int FRIDAY = 17;
	private final static int SATURDAY = 18;
	private final static int ENABLED = 19;
	private final static int ERROR = 20;

	/**
	 * The version number passed here decides whether onUpgrade runs when the database is opened.
	 */
	private static class AlertsDatabaseHelper extends SQLiteOpenHelper {
		AlertsDatabaseHelper(Context context) {
			super(context, "alerts.sqlite", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The unique key covers when and where an alert fires, but not description, direction,
			// location, enabled or error. Two alerts that differ only in those columns count as
			// the same row.
			db.execSQL("CREATE TABLE alerts(_id INTEGER PRIMARY KEY, description TEXT, route_number TEXT, " +
					           "stop_number TEXT, direction TEXT, stop_latitude NUMBER, stop_longitude NUMBER, type INTEGER, " +
					           "stop_count INTEGER, minutes INTEGER, miles NUMBER, start LONG, end LONG, sunday INTEGER, " +
					           "monday INTEGER, tuesday INTEGER, wednesday INTEGER, thursday INTEGER, friday INTEGER, " +
					           "saturday INTEGER, enabled INTEGER, error TEXT, " +
					           "UNIQUE(stop_number, route_number, type, minutes, miles, start, end, sunday, monday, tuesday, wednesday, thursday, friday, saturday) " +
					           "ON CONFLICT REPLACE)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.e("Transit Tracker", "Updating database from version " + oldVersion + " to " + newVersion + ".");
			if (newVersion >= oldVersion) {
				// Moving from version 1 adds the direction column that the compiled statements
				// use. A failure is logged, and the upgrade carries on.
				if (oldVersion == 1) {
					try {
						db.execSQL("ALTER TABLE alerts ADD COLUMN direction TEXT;");
					} catch (Exception ex) {
						Log.e("Transit Tracker", "Error upgrading from " + oldVersion + " to " + newVersion + ": " + ex.getMessage());
					}
				}
			} else {
				onCreate(db);
			}
		}
	}
}
