/*
 * Exercises PooledQuery's static pool, a sorted map keyed by capacity that the @Before method
 * empties so each test starts bare. It checks that acquire picks the smallest pooled query whose
 * capacity fits, that the pool trims itself, and that binding copies only the slots in use.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import androidx.sqlite.db.SupportSQLiteProgram;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class PooledQueryTest {
    @Before
    public void emptyPool() {
        PooledQuery.queryPool.clear();
    }

    @Test
    public void reusesTheSmallestPooledQueryThatFits() {
        PooledQuery three = PooledQuery.acquire("a", 3);
        three.release();
        PooledQuery five = PooledQuery.acquire("b", 5);
        assertNotSame(three, five);
        five.release();

        // With capacities 3 and 5 pooled, a request for 2 arguments takes the 3, rebound to the
        // new SQL and count; a request for 4 then gets the 5.
        PooledQuery two = PooledQuery.acquire("c", 2);
        assertSame(three, two);
        assertEquals("c", two.getSql());
        assertEquals(2, two.getArgCount());
        assertSame(five, PooledQuery.acquire("d", 4));
    }

    @Test
    public void trimsToTheTenSmallestOncePastFifteen() {
        // Releasing capacities 1 to 16 in turn takes the pool past fifteen on the sixteenth, after
        // which only the ten smallest, 1 to 10, remain.
        for (int capacity = 1; capacity <= 16; capacity++) {
            PooledQuery.acquire("q", capacity).release();
        }
        assertEquals(10, PooledQuery.queryPool.size());
        assertEquals(10, (int) PooledQuery.queryPool.lastKey());
    }

    @Test
    public void transfersOnlyTheArgumentsInUse() {
        PooledQuery old = PooledQuery.acquire("old", 3);
        // Slot 3 stays bound from this use; when the same query is reused for 2 arguments, bindTo
        // must not pass slot 3 on.
        old.bindString(3, "stale");
        old.release();

        PooledQuery query = PooledQuery.acquire("SELECT ?, ?", 2);
        query.bindLong(1, 7);
        query.bindNull(2);
        final List<String> bound = new ArrayList<>();
        query.bindTo(new SupportSQLiteProgram() {
            public void bindNull(int index) { bound.add(index + ":null"); }
            public void bindLong(int index, long value) { bound.add(index + ":" + value); }
            public void bindDouble(int index, double value) { bound.add(index + ":" + value); }
            public void bindString(int index, String value) { bound.add(index + ":" + value); }
            public void bindBlob(int index, byte[] value) { bound.add(index + ":blob"); }
            public void clearBindings() { }
            public void close() { }
        });
        assertEquals("[1:7, 2:null]", bound.toString());
    }
}
