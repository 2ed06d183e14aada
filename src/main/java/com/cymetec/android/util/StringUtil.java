package com.cymetec.android.util;

import android.util.Patterns;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

public class StringUtil {
    /**
     * Whole rupiah with ',' grouping, the same symbols the input fields use. For example, 150000
     * gives "Rp 150,000".
     */
    public static String formatHarga(double value) {
        return "Rp " + formatDecimal(value, 0);
    }

    /**
     * Two digits for values under 10, so 7 gives "07"; larger values are left as they are.
     */
    public static String pad(int value) {
        return (value < 10) ? "0" + value : String.valueOf(value);
    }

    /**
     * Whole kilometres, e.g. 12345 gives "12,345 km".
     */
    public static String formatTrip(double value) {
        return formatDecimal(value, 0) + " km";
    }

    public static String formatKpl(double value) {
        return formatDecimal(value, 2) + " km/l";
    }

    public static String formatLitre(double value) {
        return formatDecimal(value, 2) + " L";
    }

    public static String formatTwoDecimal(double value) {
        return formatDecimal(value, 2);
    }

    /**
     * US symbols whatever the device locale: ',' groups thousands and '.' marks decimals, as in
     * NumberUtil and NumberTextWatcher. At most the given number of decimals is shown, rounded
     * half up; trailing zeros are dropped, so 0.5 with 2 places gives "0.5".
     */
    public static String formatDecimal(double value, int places) {
        DecimalFormat formatter = new DecimalFormat("#,##0", new DecimalFormatSymbols(Locale.US));
        formatter.setMaximumFractionDigits(places);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        return formatter.format(value);
    }

    /**
     * Null or empty text is shown as "-".
     */
    public static String getText(String value) {
        return (value == null || value.equals("")) ? "-" : value;
    }

    /**
     * Reads text written by NumberTextWatcher, e.g. "12,345" gives 12345; any decimals are
     * dropped. Empty or non-numeric text gives 0.
     */
    public static int getInt(String value) {
        return (int) NumberUtil.doubleOf(value);
    }

    /**
     * Reads text written by NumberTextWatcher, e.g. "1,234.5" gives 1234.5. Empty or non-numeric
     * text gives 0.
     */
    public static double getDouble(String value) {
        return NumberUtil.doubleOf(value);
    }

    public static Pattern emailPattern() {
        return Patterns.EMAIL_ADDRESS;
    }
}
