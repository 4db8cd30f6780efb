/*
 * Checks AddressSearchAdapter.formatAddress. A one-line address comes back unchanged, and a
 * three-line address with a trailing space and a blank middle line comes back trimmed, without the
 * blank line, joined by ", " or, when the flag is true, by a newline.
 */
package app.adapters;

import static org.junit.Assert.assertEquals;

import android.location.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * Robolectric provides a working android.location.Address off the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchAdapterTest {

    @Test
    public void formatAddressJoinsEveryLineUpToTheLastAndSkipsBlankOnes() {
        Address oneLine = new Address(Locale.US);
        oneLine.setAddressLine(0, "Central Transfer, Salt Lake City, UT");
        Address threeLines = new Address(Locale.US);
        threeLines.setAddressLine(0, "Central Transfer ");
        // A line of only a space is expected to be left out of the result.
        threeLines.setAddressLine(1, " ");
        threeLines.setAddressLine(2, "Salt Lake City, UT");

        assertEquals("Central Transfer, Salt Lake City, UT", AddressSearchAdapter.formatAddress(oneLine, false));
        assertEquals("Central Transfer, Salt Lake City, UT", AddressSearchAdapter.formatAddress(threeLines, false));
        // With the flag true, "Central Transfer " and "Salt Lake City, UT" are joined by a
        // newline, and the trailing space is gone.
        assertEquals("Central Transfer\nSalt Lake City, UT", AddressSearchAdapter.formatAddress(threeLines, true));
    }
}
