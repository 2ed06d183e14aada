package com.cymetec.android.util;

public class StringMatcher {
    /**
     * True when search stands anywhere in word. After a partial match fails, the scan goes on one
     * past where it began, so ("abac", "ac") returns true.
     */
    public static boolean match(String word, String search) {
        if (word == null || search == null) {
            return false;
        }

        if (search.length() == 0) {
            return true;
        }

        if (search.length() > word.length()) {
            return false;
        }

        int i = 0;
        int j = 0;

        do {
            if (isKorean(word.charAt(i)) && isInitialSound(search.charAt(j))) {
            } else if (search.charAt(j) == word.charAt(i)) {
                i++;
                j++;
            } else {
                if (j > 0) {
                    i -= j;
                    j = 0;
                }
                i++;
            }
        } while (i < word.length() && j < search.length());

        return j == search.length();
    }

    private static boolean isInitialSound(char searchonechar) {
        return false;
    }

    private static boolean isKorean(char wordonechar) {
        return false;
    }
}
