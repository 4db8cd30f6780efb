/*
 * Serves three SQLite tables through a content provider, mapping each URI's first path segment to
 * a table name before any database call. onCreate only builds the DatabaseHelper; the database
 * itself is opened on the first query or write. Every insert, update and delete notifies observers
 * of the request URI, and query registers its cursor on that same URI, so cursors refresh after
 * writes. applyBatch wraps the default batch processing in one transaction.
 */
package com.gallatec.utatrackerfree.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * The lite store's cards, messages and history tables in SQLite. Projections and sort orders are
 * passed to SQLite as given, so they may hold expressions such as CAST(title AS INT) AS NUM_TITLE.
 */
public class UtaLiteProvider extends ContentProvider {
    public static final String AUTHORITY = "com.gallatec.utatrackerfree.provider.uta_lite";
    public static final Uri CARDS_URI = Uri.parse("content://" + AUTHORITY + "/cards");
    public static final Uri MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/messages");
    public static final Uri HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/history");

    /**
     * Created in onCreate; SQLiteOpenHelper opens or creates the database file only on the first
     * getReadableDatabase or getWritableDatabase call, which runs DatabaseHelper.onCreate for a
     * new file.
     */
    private SQLiteOpenHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "uta_lite.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE cards (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, subtype INTEGER, title TEXT,"
                    + " subtitle TEXT, json TEXT, date_time INTEGER, last_used INTEGER)");
            db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, date_time INTEGER, text TEXT)");
            db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, date_time INTEGER, text TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /** The table is the URI's first path segment: cards, messages or history. */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("cards") && !table.equals("messages") && !table.equals("history")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI lets the notifyChange calls in insert, update and delete
        // tell this cursor that its data changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection removes every row of the table, as SQLiteDatabase.delete does.
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Applies the whole batch in one transaction: all of it or none. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // super.applyBatch runs each operation through this provider's insert, update and delete,
        // which take the writable database from the same helper, so they run inside this
        // transaction; if any throws, setTransactionSuccessful is skipped and endTransaction rolls
        // everything back.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
