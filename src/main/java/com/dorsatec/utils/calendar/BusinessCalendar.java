/*
 * Counts working time between two instants: both are read as local date-times in the server's
 * default zone, and each weekday's 09:00 to 17:00 window is clipped to that span and its minutes
 * summed.
 */
package com.dorsatec.utils.calendar;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Working time: Monday to Friday, 09:00 to 17:00 in the server's time zone.
 */
public class BusinessCalendar {

    private static final int START_HOUR = 9;
    private static final int END_HOUR = 17;

    /**
     * Whole working hours between start and end (0 when end is not after start).
     */
    public long durationInHours(Date start, Date end) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime from = LocalDateTime.ofInstant(start.toInstant(), zone);
        LocalDateTime to = LocalDateTime.ofInstant(end.toInstant(), zone);
        long minutes = 0;
        // Walks from midnight of the start day, so a start inside a window counts from the start
        // itself; Friday 16:00 to Monday 10:00 gives 60 + 60 minutes, so 2 hours.
        for (LocalDateTime day = from.toLocalDate().atStartOfDay(); day.isBefore(to); day = day.plusDays(1)) {
            if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) continue;
            LocalDateTime open = max(day.withHour(START_HOUR), from);
            LocalDateTime close = min(day.withHour(END_HOUR), to);
            if (open.isBefore(close)) minutes += java.time.Duration.between(open, close).toMinutes();
        }
        // Only the total is truncated, so 30 minutes on each of two days still makes one hour.
        return minutes / 60;
    }

    private static LocalDateTime max(LocalDateTime a, LocalDateTime b) {
        return a.isAfter(b) ? a : b;
    }

    private static LocalDateTime min(LocalDateTime a, LocalDateTime b) {
        return a.isBefore(b) ? a : b;
    }
}
