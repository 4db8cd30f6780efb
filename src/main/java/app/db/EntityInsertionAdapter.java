/*
 * Inserts one entity through a shared compiled statement. insert borrows the statement, the
 * subclass's bind fills its arguments from the entity, and then the statement runs.
 */
package app.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class EntityInsertionAdapter<T> extends SharedSQLiteStatement {
    public EntityInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    protected abstract void bind(SupportSQLiteStatement sqlStatement, T entity);

    public final void insert(T entity) {
        SupportSQLiteStatement stmt = acquire();
        try {
            bind(stmt, entity);
            stmt.execute();
        } finally {
            // The statement is handed back even when bind or execute throws, so the next insert
            // can use it.
            release(stmt);
        }
    }
}
