/*
 * Recycles query objects that record arguments by index and later replay them onto a real program.
 * A caller acquires one with SQL and an argument count, binds values, and passes it to the
 * database, which calls bindTo. The caller then releases it back to a static pool keyed by
 * capacity. Every pool lookup, insert and trim locks on the pool map itself.
 */
package app.db;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public class PooledQuery implements SupportSQLiteQuery, SupportSQLiteProgram {
    /**
     * Keyed by capacity, so putting a second query of the same capacity replaces the first.
     */
    static final TreeMap<Integer, PooledQuery> queryPool = new TreeMap<>();
    final long[] longArgs;
    int argCount;
    final int capacity;
    final double[] doubleArgs;
    // Per argument: 1 null, 2 long, 3 double, 4 string, 5 blob
    private final int[] bindTypes;
    final String[] stringArgs;
    final byte[][] blobArgs;
    private volatile String sql;

    private PooledQuery(int maxArgCount) {
        capacity = maxArgCount;
        // Bind indexes start at 1, so slot 0 is never used and one extra slot is allocated.
        int count = capacity + 1;
        bindTypes = new int[count];
        longArgs = new long[count];
        doubleArgs = new double[count];
        stringArgs = new String[count];
        blobArgs = new byte[count][];
    }

    public static PooledQuery acquire(String sqlQuery, int argCount) {
        synchronized (queryPool) {
            // Takes the smallest pooled query whose capacity fits and removes it from the pool.
            // For example, a request for 3 arguments with pooled capacities 2, 5 and 8 gets the
            // capacity-5 query.
            Map.Entry<Integer, PooledQuery> entry = queryPool.ceilingEntry(argCount);
            if (entry != null) {
                queryPool.remove(entry.getKey());
                PooledQuery pooled = entry.getValue();
                pooled.init(sqlQuery, argCount);
                return pooled;
            }
        }
        PooledQuery query = new PooledQuery(argCount);
        query.init(sqlQuery, argCount);
        return query;
    }

    private static void trimPool() {
        // Runs only above 15 entries and cuts the pool back to 10 by dropping the largest
        // capacities first; with 16 entries, 6 are removed.
        if (queryPool.size() > 15) {
            int removeCount = queryPool.size() - 10;
            Iterator<Integer> it = queryPool.descendingKeySet().iterator();
            while (true) {
                int i = removeCount - 1;
                if (removeCount > 0) {
                    it.next();
                    it.remove();
                    removeCount = i;
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public void bindNull(int index) {
        bindTypes[index] = 1;
    }

    @Override
    public void bindLong(int index, long value) {
        bindTypes[index] = 2;
        longArgs[index] = value;
    }

    @Override
    public void bindDouble(int index, double value) {
        bindTypes[index] = 3;
        doubleArgs[index] = value;
    }

    @Override
    public void bindString(int index, String value) {
        bindTypes[index] = 4;
        stringArgs[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        bindTypes[index] = 5;
        blobArgs[index] = value;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public int getArgCount() {
        return argCount;
    }

    @Override
    public void clearBindings() {
        // Type 1 means null, so every slot replays as bindNull until it is bound again.
        java.util.Arrays.fill(bindTypes, 1);
    }

    @Override
    public void close() {
    }

    public void release() {
        synchronized (queryPool) {
            queryPool.put(capacity, this);
            trimPool();
        }
    }

    @Override
    public void bindTo(SupportSQLiteProgram argBinder) {
        // Replays only the first argCount indexes, so slots left from a larger earlier use are
        // ignored.
        for (int i = 1; i <= argCount; i++) {
            int t = bindTypes[i];
            if (t != 1) {
                if (t == 2) {
                    argBinder.bindLong(i, longArgs[i]);
                } else if (t == 3) {
                    argBinder.bindDouble(i, doubleArgs[i]);
                } else if (t == 4) {
                    argBinder.bindString(i, stringArgs[i]);
                } else if (t == 5) {
                    argBinder.bindBlob(i, blobArgs[i]);
                }
            } else {
                argBinder.bindNull(i);
            }
        }
    }

    void init(String query, int newArgCount) {
        sql = query;
        argCount = newArgCount;
    }
}
