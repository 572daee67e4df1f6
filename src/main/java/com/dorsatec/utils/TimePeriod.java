package com.dorsatec.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A period such as "5m", "2h", "1d", "1w 2d" or "-30s". Units: s (seconds), m or M (minutes), h (hours), d (days),
 * w (weeks), y (years). A leading '-' makes the period negative.
 */
public class TimePeriod {
	private static final Pattern PERIOD = Pattern.compile("\\s*(-)?((\\s*\\d+\\s*[smMhdwy])+)\\s*");
	private static final Pattern PART = Pattern.compile("(\\d+)\\s*([smMhdwy])");
	private final String spec;
	private final int sign;
	private final int[] amounts = new int[6];
	private static final String UNITS = "smhdwy";
	private static final int[] FIELDS = {Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR, Calendar.YEAR};
	private static final long[] MILLIS = {1000L, 60000L, 3600000L, 86400000L, 7 * 86400000L, 365 * 86400000L};

	public TimePeriod(String spec) {
		Matcher m = spec == null ? null : PERIOD.matcher(spec);
		if (m == null || !m.matches()) {
			throw new IllegalArgumentException("Invalid time period: " + spec);
		}
		this.spec = spec.trim();
		sign = m.group(1) == null ? 1 : -1;
		Matcher part = PART.matcher(m.group(2));
		while (part.find()) {
			amounts[UNITS.indexOf(Character.toLowerCase(part.group(2).charAt(0)))] += Integer.parseInt(part.group(1));
		}
	}

	public static boolean isValid(String spec) {
		try {
			new TimePeriod(spec);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The date moved by this period (calendar arithmetic). */
	public Date addTo(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		for (int i = 0; i < amounts.length; i++) {
			cal.add(FIELDS[i], sign * amounts[i]);
		}
		return cal.getTime();
	}

	public Date add(Date date) {
		return addTo(date);
	}

	/** The length in milliseconds, taking every day as 24 hours and every year as 365 days. */
	public long getPsuedoMillis() {
		long total = 0;
		for (int i = 0; i < amounts.length; i++) {
			total += amounts[i] * MILLIS[i];
		}
		return sign * total;
	}

	/** The period as it was given, e.g. "2h". */
	@Override
	public String toString() {
		return spec;
	}
}
