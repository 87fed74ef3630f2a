package com.belroNex.Util;

/**
 * String helpers. A null strip set means whitespace.
 */
public class StringUtils {

	/**
	 * Removes every leading character that is in stripChars, so ("0042", "0") gives "42".
	 */
	public static String stripStart(String str, String stripChars) {
		if (str == null)
			return null;
		int start = 0;
		while (start < str.length() && isStripped(str.charAt(start), stripChars))
			start++;
		return str.substring(start);
	}

	/**
	 * Removes every trailing character that is in stripChars, so ("sync/", "/") gives "sync".
	 */
	public static String stripEnd(String str, String stripChars) {
		if (str == null)
			return null;
		int end = str.length();
		while (end > 0 && isStripped(str.charAt(end - 1), stripChars))
			end--;
		return str.substring(0, end);
	}

	private static boolean isStripped(char c, String stripChars) {
		return stripChars == null ? Character.isWhitespace(c) : stripChars.indexOf(c) >= 0;
	}

	/**
	 * A phone number: an optional leading '+', then 7 to 15 digits, of which some may be masked
	 * as '*'. Spaces, dashes, dots and brackets between them are allowed.
	 */
	public static boolean isPhone(String phone) {
		if (phone == null)
			return false;
		String digits = phone.trim().replaceAll("[\\s\\-.()]", "");
		if (digits.startsWith("+"))
			digits = digits.substring(1);
		return digits.matches("[0-9*]{7,15}");
	}

	/**
	 * The phone with every digit but the last 3 masked, for example "+447700900123" gives
	 * "+*********123".
	 */
	public static String getSecurePhone(String phone) {
		if (phone == null)
			return null;
		StringBuilder result = new StringBuilder(phone.length());
		int digitsLeft = 0;
		for (int i = 0; i < phone.length(); i++)
			if (Character.isDigit(phone.charAt(i)))
				digitsLeft++;
		for (int i = 0; i < phone.length(); i++) {
			char c = phone.charAt(i);
			if (Character.isDigit(c)) {
				result.append(digitsLeft > 3 ? '*' : c);
				digitsLeft--;
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
