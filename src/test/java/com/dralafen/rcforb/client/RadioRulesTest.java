/*
 * Checks the keypad's entry rules and the locator maths directly, without an activity. Keys go
 * into a FrequencyText, and its display text, readiness, cancel state and value are read back;
 * Calculations is given grid locators. JUnit builds a new instance for each test, so each test
 * starts with a fresh keypad.
 */
package com.dralafen.rcforb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralafen.rcforb.client.helper.Calculations;
import com.dralafen.rcforb.client.helper.FrequencyText;
import com.dralafen.rcforb.client.objects.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The keypad's and the locator's rules (FrequencyText, Calculations); they log through android.util.Log. */
@RunWith(RobolectricTestRunner.class)
public class RadioRulesTest {
    private final FrequencyText keypad = new FrequencyText();

    /** Presses the keys whose labels are given (1-9, 0, ., B back, C clear, U up, E enter, D down). */
    private String type(String labels) {
        for (char c : labels.toCharArray()) {
            // Each label's index in this string is its key code: 1 is 0, B is 3, E is 14 and D is
            // 15. A character not in the string gives -1.
            keypad.keyPressed("123B456C789U.0ED".indexOf(c));
        }
        return keypad.toString();
    }

    @Test
    public void keypadShowsWhatIsTyped() {
        // Digits are grouped in threes from the right until eight are in. The display is then MHz
        // with two digits after the second dot, and a ninth digit is ignored.
        assertEquals("1", type("1"));
        assertEquals("1.407", type("407"));
        assertEquals("140.740", type("40"));
        assertEquals("1.407.400", type("0"));
        assertEquals("14.074.00", type("0"));
        assertEquals("14.074.00", type("9"));
        assertEquals("1.407.400", type("B"));
        assertFalse(keypad.isReadyToSet());
        type("C");
        assertTrue(keypad.isCanceled());
        // A second dot is ignored, so 7..1 shows 7.1.
        assertEquals("7.1", type("7..1"));
        assertFalse(keypad.isCanceled());
        // Backing out every digit leaves the blank mask; key 16 lies past the layout and changes
        // nothing.
        assertEquals("   .   .  ", type("BBB"));
        keypad.keyPressed(16);
        assertEquals("   .   .  ", keypad.toString());
    }

    @Test
    public void keypadEntryIsMegahertzKilohertzOrHertz() {
        // With a dot the entry is MHz. Without one, the size picks the unit: 499 is MHz, 500 and
        // 7100 are kHz, and 14074000 is Hz.
        String[][] entries = {{"14.074E", "14074000", "14.074.00"}, {"1.001E", "1001000", "1.001.00"}, {"499E", "499000000", "499.000.00"},
                {"500E", "500000", "500.00"}, {"7100E", "7100000", "7.100.00"}, {"14074000E", "14074000", "14.074.00"}};
        for (String[] entry : entries) {
            assertEquals(entry[0], entry[2], type(entry[0]));
            assertEquals(entry[0], Integer.parseInt(entry[1]), keypad.toInteger());
            assertTrue(keypad.isReadyToSet());
        }
        // A lone 7 is not ready, and E does not make it so; U with no ready value cancels the
        // entry.
        type("7");
        assertFalse(keypad.isReadyToSet());
        assertEquals("7", type("E"));
        assertFalse(keypad.isReadyToSet());
        type("U");
        assertTrue(keypad.isCanceled());
        // convertHzToLcd shows three Hz digits and pads on the left to the given width, so 123 at
        // width 5 becomes two spaces then 123.
        assertEquals("14.074.000", keypad.convertHzToLcd(14074000, false, 0));
        assertEquals("  123", keypad.convertHzToLcd(123, false, 5));
    }

    /** The rotator dial is centred on the station's grid when it is a valid locator. */
    @Test
    public void locators() {
        assertTrue(Calculations.checkLocator("AA00AA"));
        assertTrue(Calculations.checkLocator("RR99XX"));
        // Rejected: null, a seventh character, S beyond R in the field, the digit 0 for the letter
        // O, a letter where a digit belongs, and Y beyond X in the subsquare.
        for (String bad : new String[] {null, "JO62QMA", "JS62QM", "J062QM", "JO6AQM", "JO62QY"}) {
            assertFalse(bad, Calculations.checkLocator(bad));
        }
        // Points are subsquare centres: x is half of 2/24 degree in from -180, and y is half of
        // 1/24 degree in from -90.
        Point p = Calculations.cordinates("AA00AA");
        assertEquals(-179.958333, p.x, 1e-6);
        assertEquals(-89.979166, p.y, 1e-6);
        p = Calculations.cordinates("RR99XX");
        assertEquals(179.958333, p.x, 1e-6);
        assertEquals(89.979166, p.y, 1e-6);
    }
}
