package com.cymetec.android.util;

public class NumberUtil {
    /**
     * Truncates value to the given number of decimal places.
     */
    public static double roundToDecimals(double value, int places) {
        // The long cast truncates toward zero and caps at the long range. For example, 2.789 with 2
        // places: 278 then 2.78; -2.789 gives -2.78.
        double result = (long) (value * Math.pow(10, places));
        result = result / Math.pow(10, places);
        return result;
    }

    public static int integerOf(String value) {
        int number = 0;
        if ((value != null) && !value.equals("")) {
            try {
                // Both separators are stripped, so "1.234,56" becomes 123456. Null, empty or
                // non-numeric input gives 0.
                value = value.replace(",", "").replace(".", "");
                number = Integer.valueOf(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return number;
    }

    public static double doubleOf(String value) {
        double number = 0;
        if ((value != null) && !value.equals("")) {
            try {
                // Only commas are stripped and the dot stays decimal: "1,234.5" gives 1234.5.
                value = value.replace(",", "");
                number = Double.valueOf(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return number;
    }
}
