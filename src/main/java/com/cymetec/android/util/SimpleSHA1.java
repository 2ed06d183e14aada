/*
 * Hashes the text's UTF-8 bytes with SHA-1 and returns the 20-byte digest as 40 lowercase hex
 * characters. Any exception returns the input text unchanged.
 */
package com.cymetec.android.util;

import java.security.MessageDigest;

public class SimpleSHA1 {

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The high nibble is written first, then the low one. The loop runs exactly twice per
            // byte, so byte 0xA3 becomes "a3".
            int halfByte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfByte) && (halfByte <= 9) ? (char) ('0' + halfByte) : (char) ('a' + (halfByte - 10)));
                halfByte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String sha1(String text) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash;

            md.update(text.getBytes("UTF-8"));
            sha1hash = md.digest();
            return convertToHex(sha1hash);
        } catch (Exception ignored) {
        }

        return text;
    }
}
