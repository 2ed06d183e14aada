/*
 * Checks the number formatting helpers on fixed values, a live EditText with a NumberTextWatcher
 * as digits are typed and deleted, and the text matcher. The Robolectric runner is needed for the
 * EditText.
 */
package com.cymetec.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Money and number formats, reading back what a NumberTextWatcher field shows, and the text matcher. */
@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    @Test
    public void formatsUseCommaGroupingAndHalfUpRounding() {
        // Half-up rounding: 1234.5 gives 1,235 and 12345.5 gives 12,346; 30.125 is exact in
        // binary, so 30.13 shows half-up rather than half-even.
        assertEquals("Rp 150,000", StringUtil.formatHarga(150000));
        assertEquals("Rp 1,235", StringUtil.formatHarga(1234.5));
        assertEquals("Rp 0", StringUtil.formatHarga(0));
        assertEquals("12,346 km", StringUtil.formatTrip(12345.5));
        assertEquals("12.5 km/l", StringUtil.formatKpl(12.5));
        assertEquals("30.13 L", StringUtil.formatLitre(30.125));
        // Trailing zeros are dropped, so 2.0 prints as 2.
        assertEquals("2", StringUtil.formatTwoDecimal(2.0));
        assertEquals("07", StringUtil.pad(7));
        assertEquals("12", StringUtil.pad(12));
        // getDouble must read the two-decimal formatted text back to exactly 1234567.89.
        assertEquals(1234567.89, StringUtil.getDouble(StringUtil.formatTwoDecimal(1234567.891)), 0.0);
    }

    @Test
    public void typedNumbersAreGroupedAndReadBack() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(new NumberTextWatcher(field));
        // Each character is inserted at the cursor so the watcher reformats after every keystroke,
        // as typing would.
        for (char c : "1234567.5".toCharArray()) {
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
        }
        assertEquals("1,234,567.5", field.getText().toString());
        assertEquals(1234567.5, StringUtil.getDouble(field.getText().toString()), 0.0);
        // getInt drops the fraction, so 1234567.5 gives 1234567.
        assertEquals(1234567, StringUtil.getInt(field.getText().toString()));

        // Backspace over the "4": the digits regroup and the cursor stays after "123".
        field.setSelection(5);
        // Index 4 of the grouped text is the 4, and the cursor at 5 sits right after it.
        field.getText().delete(4, 5);
        assertEquals("123,567.5", field.getText().toString());
        assertEquals(3, field.getSelectionEnd());
        assertEquals(123567, StringUtil.getInt(field.getText().toString()));

        field.setText("");
        assertEquals(0, StringUtil.getInt(field.getText().toString()));
        // Empty and non-numeric text both read as zero.
        assertEquals(0.0, StringUtil.getDouble("abc"), 0.0);
    }

    @Test
    public void matcherFindsTextAfterAFailedPartialMatch() {
        // In abac, the first a starts a match that fails at b; the search must resume to find ac
        // at index 2.
        assertTrue(StringMatcher.match("abac", "ac"));
        assertFalse(StringMatcher.match("abab", "ac"));
    }
}
