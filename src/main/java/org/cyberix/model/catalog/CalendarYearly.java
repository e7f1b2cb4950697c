package org.cyberix.model.catalog;

import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A calendar repeating every year on the same days of the year.
 */
public class CalendarYearly {

    private List<MonthDay> days = new ArrayList<>();

    public List<MonthDay> getDays() {
        return days;
    }

    public void setDays(List<MonthDay> days) {
        this.days = days;
    }

    /**
     * Gives the latest calendar day, at 00:00 in the default time zone, that is on or before
     * the given date, looking back into the previous year when needed.
     *
     * @param date The date to search back from
     * @return The calendar date on or before the given date
     * @throws IllegalStateException if the calendar holds no day
     */
    public Date previousCalendarDate(Date date) {
        // A null or empty list fails here rather than returning null from the search below.
        if (days == null || days.isEmpty()) {
            throw new IllegalStateException("The yearly calendar holds no day");
        }
        ZoneId zone = ZoneId.systemDefault();
        // The time of day is dropped. The day is taken in the default zone, so another zone can
        // give another day.
        LocalDate day = date.toInstant().atZone(zone).toLocalDate();
        LocalDate previous = null;
        // With days in January and July, a date in March gives the January day of its own year.
        // With July alone, it gives July of the previous year.
        for (MonthDay monthDay : days) {
            // For a 29 February day, MonthDay.atYear gives 28 February in non-leap years.
            LocalDate candidate = monthDay.atYear(day.getYear());
            // isAfter is strict, so a calendar day equal to the given day is kept.
            if (candidate.isAfter(day)) {
                candidate = monthDay.atYear(day.getYear() - 1);
            }
            if (previous == null || candidate.isAfter(previous)) {
                previous = candidate;
            }
        }
        // Midnight in the same default zone; atStartOfDay copes with days that begin in a DST gap.
        return Date.from(previous.atStartOfDay(zone).toInstant());
    }
}
