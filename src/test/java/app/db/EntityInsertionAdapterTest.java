/*
 * Builds a minimal RoomDatabase over one notes table and checks that EntityInsertionAdapter
 * inserts each entity through the statement it binds. It also checks that a bind which throws
 * leaves the adapter able to insert again. The table is then read back as one joined string.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.Cursor;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntityInsertionAdapterTest {
    @Test
    public void insertsEachEntityAndRecoversFromAFailedBind() {
        // The anonymous database supplies only what Room needs to open: an open helper whose
        // create callback makes the notes table, an invalidation tracker over that table, and an
        // empty clearAllTables.
        RoomDatabase db = new RoomDatabase() {
            @Override
            protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
                return config.sqliteOpenHelperFactory.create(
                        SupportSQLiteOpenHelper.Configuration.builder(config.context)
                                .callback(new SupportSQLiteOpenHelper.Callback(1) {
                                    public void onCreate(SupportSQLiteDatabase d) {
                                        d.execSQL("CREATE TABLE notes(text TEXT NOT NULL)");
                                    }

                                    public void onUpgrade(SupportSQLiteDatabase d, int o, int n) {
                                    }
                                }).build());
            }

            @Override
            protected InvalidationTracker createInvalidationTracker() {
                return new InvalidationTracker(this, "notes");
            }

            @Override
            public void clearAllTables() {
            }
        };
        // Passes a null name, the framework SQLite factory, no migrations or callbacks,
        // main-thread queries allowed and Runnable::run as the query executor, so all work stays
        // on the test thread.
        db.init(new DatabaseConfiguration(RuntimeEnvironment.getApplication(), null,
                new FrameworkSQLiteOpenHelperFactory(), new RoomDatabase.MigrationContainer(), null,
                true, RoomDatabase.JournalMode.TRUNCATE, Runnable::run, false, null));
        EntityInsertionAdapter<String> adapter = new EntityInsertionAdapter<String>(db) {
            @Override
            protected String createQuery() {
                return "INSERT INTO notes(text) VALUES (?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, String text) {
                // The bind throws for null before it touches the statement, which stands for a
                // failed bind.
                if (text == null) {
                    throw new IllegalArgumentException();
                }
                statement.bindString(1, text);
            }
        };

        adapter.insert("first");
        try {
            // The failed insert must reach the caller as the IllegalArgumentException; fail() runs
            // only if the insert returns normally.
            adapter.insert(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        adapter.insert("second");

        // group_concat joins every row into one column, so "first,second" shows that both good
        // inserts landed and the failed one added no row.
        Cursor cursor = db.query("SELECT group_concat(text) FROM notes", null);
        cursor.moveToFirst();
        assertEquals("first,second", cursor.getString(0));
        cursor.close();
    }
}
