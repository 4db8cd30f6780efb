package app.db;

import androidx.room.h_2;

import sqlite.SqlStatement;

public abstract class EntityInsertionAdapter<T> extends EntityAdapter {
    public EntityInsertionAdapter(h_2 database) {
        super(database);
    }

    protected abstract void bind(SqlStatement sqlStatement, T entity);

    /**
     * Binds the entity into a pooled statement and runs it, always handing the statement back even
     * when binding or execution throws.
     */
    public final void insert(T entity) {
        SqlStatement stmt = acquire();
        try {
            bind(stmt, entity);
            stmt.execute();
        } finally {
            release(stmt);
        }
    }
}
