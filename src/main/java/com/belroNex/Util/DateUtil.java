package com.belroNex.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times with the date and time formats the server sends in the client config. Those use
 * the letters of PHP's date(), for example "m/d" or "H:i"; a letter preceded by '\' is printed as
 * it is, as is any character that is not a format letter.
 */
public class DateUtil {

	/**
	 * Formats a time in ms in the device's time zone, for example (t, "d/m/Y H:i") gives
	 * "05/03/2024 14:07".
	 */
	public static String format(long time, String format) {
		if (format == null)
			return "";
		Date date = new Date(time);
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < format.length(); i++) {
			char f = format.charAt(i);
			if (f == '\\' && i + 1 < format.length()) {
				result.append(format.charAt(++i));
				continue;
			}
			int hour12 = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
			switch (f) {
			// day
			case 'd': result.append(pad(c.get(Calendar.DAY_OF_MONTH), 2)); break;
			case 'D': result.append(pattern(date, "EEE")); break;
			case 'j': result.append(c.get(Calendar.DAY_OF_MONTH)); break;
			case 'l': result.append(pattern(date, "EEEE")); break;
			case 'S': result.append(suffix(c.get(Calendar.DAY_OF_MONTH))); break;
			case 'N': result.append(c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : c.get(Calendar.DAY_OF_WEEK) - 1); break;
			case 'w': result.append(c.get(Calendar.DAY_OF_WEEK) - 1); break;
			case 'z': result.append(c.get(Calendar.DAY_OF_YEAR) - 1); break;
			// month
			case 'F': result.append(pattern(date, "MMMM")); break;
			case 'm': result.append(pad(c.get(Calendar.MONTH) + 1, 2)); break;
			case 'M': result.append(pattern(date, "MMM")); break;
			case 'n': result.append(c.get(Calendar.MONTH) + 1); break;
			case 't': result.append(c.getActualMaximum(Calendar.DAY_OF_MONTH)); break;
			// year
			case 'Y': result.append(c.get(Calendar.YEAR)); break;
			case 'y': result.append(pad(c.get(Calendar.YEAR) % 100, 2)); break;
			// time
			case 'a': result.append(c.get(Calendar.AM_PM) == Calendar.AM ? "am" : "pm"); break;
			case 'A': result.append(c.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM"); break;
			case 'g': result.append(hour12); break;
			case 'G': result.append(c.get(Calendar.HOUR_OF_DAY)); break;
			case 'h': result.append(pad(hour12, 2)); break;
			case 'H': result.append(pad(c.get(Calendar.HOUR_OF_DAY), 2)); break;
			case 'i': result.append(pad(c.get(Calendar.MINUTE), 2)); break;
			case 's': result.append(pad(c.get(Calendar.SECOND), 2)); break;
			case 'v': result.append(pad(c.get(Calendar.MILLISECOND), 3)); break;
			// time zone and Unix time
			case 'T': result.append(pattern(date, "z")); break;
			case 'O': result.append(pattern(date, "Z")); break;
			case 'U': result.append(time / 1000); break;
			default: result.append(f);
			}
		}
		return result.toString();
	}

	/**
	 * The English ordinal suffix of a day of the month: 1 gives "st", 12 gives "th", 22 gives "nd".
	 */
	private static String suffix(int day) {
		if (day >= 11 && day <= 13)
			return "th";
		switch (day % 10) {
		case 1: return "st";
		case 2: return "nd";
		case 3: return "rd";
		default: return "th";
		}
	}

	private static String pad(int value, int length) {
		StringBuilder s = new StringBuilder(Integer.toString(value));
		while (s.length() < length)
			s.insert(0, '0');
		return s.toString();
	}

	private static String pattern(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}
}
