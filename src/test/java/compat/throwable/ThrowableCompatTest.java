/*
 * Checks that ThrowableCompat.addSuppressed attaches the second exception to the first, so that
 * getSuppressed lists it. Passing a null exception throws a NullPointerException whose message is
 * "exception".
 */
package compat.throwable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ThrowableCompatTest {
    @Test
    public void addsTheSuppressedExceptionAndRejectsNulls() {
        Exception cause = new Exception("cause");
        Exception closing = new Exception("close");
        new ThrowableCompat().addSuppressed(cause, closing);
        assertArrayEquals(new Throwable[] {closing}, cause.getSuppressed());

        try {
            new ThrowableCompat().addSuppressed(cause, null);
            fail();
        } catch (NullPointerException expected) {
            assertEquals("exception", expected.getMessage());
        }
    }
}
