/*
 * Pins MathUtil.floatKeepOneBit through the string its result prints as, and StringMatcher.match
 * through its boolean answers.
 */
package com.alvitra.patient.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the shopping cart's money and the alphabetical index's jumps rest on.
 */
public class UtilityRulesTest {

    @Test
    public void cartTotalsAreShownRoundedHalfUpToOneDecimalWithoutFloatNoise() {
        // Three additions of 19.9f followed by one subtraction leave float error behind, yet the
        // rounded total must print as 39.8.
        float total = 0f;
        for (int i = 0; i < 3; i++) {
            total += 19.9f;
        }
        total -= 19.9f;
        assertEquals("39.8", String.valueOf(MathUtil.floatKeepOneBit(total)));
        // 0.1f + 0.2f is not exactly 0.3 as a float, but it must still print as 0.3.
        assertEquals("0.3", String.valueOf(MathUtil.floatKeepOneBit(0.1f + 0.2f)));
        // 1.15f is stored as 1.1499999...; it is still rounded as the price it shows.
        assertEquals("1.2", String.valueOf(MathUtil.floatKeepOneBit(1.15f)));
        assertEquals("18.5", String.valueOf(MathUtil.floatKeepOneBit(99f - 80.5f)));
    }

    @Test
    public void anIndexLetterMatchesEntriesBeginningWithItInEitherCase() {
        // Case is ignored, so "B" matches "b".
        assertTrue(StringMatcher.match("B", "b"));
        assertTrue(StringMatcher.match("5", "5"));
        assertFalse(StringMatcher.match("A", "B"));
        // A longer second argument that starts with the letter still gives false.
        assertFalse(StringMatcher.match("A", "AB"));
        // A null first argument gives false instead of throwing.
        assertFalse(StringMatcher.match(null, "A"));
    }
}
