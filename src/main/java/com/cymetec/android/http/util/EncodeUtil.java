/*
 * Percent-encodes a string one character at a time. Characters above 128, newline, backslash and
 * the listed punctuation go through URIUtil.encodeAll as UTF-8, and every other character is
 * copied unchanged.
 */
package com.cymetec.android.http.util;

import org.apache.commons.httpclient.util.URIUtil;

public class EncodeUtil {

	public static String encode(String before) {
		StringBuilder dest = new StringBuilder();
		for (char ch : before.toCharArray()) {
			if (isUnSafe(ch)) {
				try {
					dest.append(URIUtil.encodeAll(String.valueOf(ch), "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				dest.append(ch);
			}
		}
		return dest.toString();
	}

	private static boolean isUnSafe(char ch) {
		return ch > 128 || ch < 0 || ch == '\n' || ch == '\\' || " !*'();:@&=+$,/^?%#[]'".indexOf(ch) >= 0;
	}
}
