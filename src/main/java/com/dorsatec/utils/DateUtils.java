package com.dorsatec.utils;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Date helpers. The date pattern is the "date.format" property (default yyyy-MM-dd); a date-time adds " HH:mm", a full
 * date-time " HH:mm:ss". getDate and getDateTime format a Date and parse a String, in both directions.
 */
public class DateUtils {

	private static String datePattern() {
		return Utils.prop("yyyy-MM-dd", "date.format");
	}

	private static String dateTimePattern() {
		return datePattern() + " HH:mm";
	}

	private static String dateTimeFullPattern() {
		return datePattern() + " HH:mm:ss";
	}

	private static String format(Date date, String pattern) {
		return date == null ? null : DateTimeFormat.forPattern(pattern).print(date.getTime());
	}

	private static Date parse(String str, String pattern) {
		return DateTimeFormat.forPattern(pattern).parseDateTime(str.trim()).toDate();
	}

	private static boolean parses(String str, String... patterns) {
		if (Utils.isEmpty(str)) return false;
		for (String pattern : patterns) {
			try {
				parse(str, pattern);
				return true;
			} catch (IllegalArgumentException e) {
				// try the next
			}
		}
		return false;
	}

	/**
	 * Reads the full date-time, date-time or date pattern, ISO 8601 or an RFC 1123 (mail header) date; null for empty.
	 */
	private static Date parseAny(String str) {
		if (str == null || str.trim().isEmpty()) return null;
		for (String pattern : new String[] { dateTimeFullPattern(), dateTimePattern(), datePattern() }) {
			try {
				return parse(str, pattern);
			} catch (IllegalArgumentException e) {
				// try the next
			}
		}
		try {
			return ISODateTimeFormat.dateTimeParser().parseDateTime(str.trim()).toDate();
		} catch (IllegalArgumentException e) {
			// try the next
		}
		try {
			return Date.from(ZonedDateTime.parse(str.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Invalid date: " + str);
		}
	}

	public static Date now() {
		return new Date();
	}

	public static long epoch() {
		return System.currentTimeMillis();
	}

	public static String getDate(Date date) {
		return format(date, datePattern());
	}

	public static Date getDate(String str) {
		return parseAny(str);
	}

	public static String getDateTime(Date date) {
		return format(date, dateTimePattern());
	}

	public static Date getDateTime(String str) {
		return parseAny(str);
	}

	public static String getDateTimeFull(Date date) {
		return format(date, dateTimeFullPattern());
	}

	/** ISO 8601 with milliseconds and offset, e.g. 2024-03-01T10:15:30.000+01:00. */
	public static String getISO(Date date) {
		return date == null ? null : ISODateTimeFormat.dateTime().print(date.getTime());
	}

	public static String getTime(Date date) {
		return format(date, "HH:mm:ss");
	}

	/** The date-time, or "" for null. */
	public static String safeGetDateTime(Date date) {
		return date == null ? "" : getDateTime(date);
	}

	/**
	 * The bucket label of a date relative to today: Future, Today, Yesterday, This Week (from Monday), Last Week, Two
	 * Weeks Ago, Three Weeks Ago, Last Month (from the first of the previous month) or Older.
	 */
	public static String getPseduoDate(Date date) {
		if (date == null) return "Older";
		LocalDate day = new LocalDate(date.getTime());
		LocalDate today = LocalDate.now();
		LocalDate week = today.withDayOfWeek(DateTimeConstants.MONDAY);
		if (day.isAfter(today)) return "Future";
		if (day.isEqual(today)) return "Today";
		if (day.isEqual(today.minusDays(1))) return "Yesterday";
		if (!day.isBefore(week)) return "This Week";
		if (!day.isBefore(week.minusWeeks(1))) return "Last Week";
		if (!day.isBefore(week.minusWeeks(2))) return "Two Weeks Ago";
		if (!day.isBefore(week.minusWeeks(3))) return "Three Weeks Ago";
		if (!day.isBefore(today.minusMonths(1).withDayOfMonth(1))) return "Last Month";
		return "Older";
	}

	/** e.g. 90061 seconds gives "1d 1h 1m 1s"; zero units are left out, 0 gives "0s". */
	public static String getDurationString(long sec) {
		long[] parts = { sec / 86400, sec % 86400 / 3600, sec % 3600 / 60, sec % 60 };
		String[] units = { "d", "h", "m", "s" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != 0) sb.append(sb.length() > 0 ? " " : "").append(parts[i]).append(units[i]);
		}
		return sb.length() == 0 ? "0s" : sb.toString();
	}

	/** The later of two dates; null counts as earliest. */
	public static Date max(Date a, Date b) {
		if (a == null) return b;
		if (b == null) return a;
		return a.after(b) ? a : b;
	}

	public static boolean validateDate(String str) {
		return parses(str, datePattern());
	}

	public static boolean validateDateTime(String str) {
		return parses(str, dateTimePattern(), dateTimeFullPattern());
	}
}
