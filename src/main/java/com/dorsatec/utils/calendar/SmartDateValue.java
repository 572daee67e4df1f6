/*
 * Turns a date expression into a Date measured from DateUtils.now(): "now" keeps the current time,
 * the named keywords give a midnight, and anything else is tried as a TimePeriod offset and then
 * parsed as a date.
 */
package com.dorsatec.utils.calendar;

import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.TimePeriod;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates written in a query: "now", "today", "yesterday", "tomorrow", "this week", "last week", "this month",
 * "last month", a period relative to now ("-2d", as TimePeriod reads it), or a plain date.
 */
public class SmartDateValue {

    public static Date getDate(String expr) {
        String value = expr.trim();
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.now());
        if (value.equalsIgnoreCase("now")) return c.getTime();
        // Every keyword after "now" starts from 00:00:00.000 of the current day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Spaces are removed and case ignored, so "This Week" matches "thisweek".
        switch (value.toLowerCase().replace(" ", "")) {
            case "today":
                return c.getTime();
            case "yesterday":
                c.add(Calendar.DATE, -1);
                return c.getTime();
            case "tomorrow":
                c.add(Calendar.DATE, 1);
                return c.getTime();
            case "thisweek":
                // Moves to the first day of the current week as the default Calendar defines it.
                c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
                return c.getTime();
            case "lastweek":
                c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
                c.add(Calendar.WEEK_OF_YEAR, -1);
                return c.getTime();
            case "thismonth":
                c.set(Calendar.DAY_OF_MONTH, 1);
                return c.getTime();
            case "lastmonth":
                // The day is set to 1 before going back, so from 31 March the result is 1
                // February.
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MONTH, -1);
                return c.getTime();
            default:
                // This branch keeps the inner spaces, and the period is added to the current time,
                // not to midnight.
                if (TimePeriod.isValid(value)) return new TimePeriod(value).addTo(DateUtils.now());
                return DateUtils.getDate(value);
        }
    }
}
