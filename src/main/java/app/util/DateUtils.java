/*
 * Calendar helpers for ISO 8601 style weeks, where weeks start on Monday and the first week holds
 * at least four days of the year, plus formatting of week ranges and durations. Timestamps passed
 * in and returned are UNIX seconds, converted to and from milliseconds wherever a Calendar or Date
 * is involved. Every helper builds a fresh GregorianCalendar in the default time zone, so the
 * results follow local time.
 */
package app.util;

import android.content.Context;

import info.cyvatix.cyvatix.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class DateUtils {

    /**
     * Returns the number of weeks of year {@code year}
     * @param year on which to calculate weeks
     * @return the number of weeks within the semantic of ISO 8601
     */
    public static int weeksInYear(int year) {
        // Mid-July is used because it always lies inside the year's own week numbering, so
        // getActualMaximum reports that year's week count of 52 or 53.
        GregorianCalendar g = new GregorianCalendar();

        g.setFirstDayOfWeek(Calendar.MONDAY);
        g.setMinimalDaysInFirstWeek(4);

        g.set(Calendar.YEAR, year);
        g.set(Calendar.MONTH, Calendar.JULY);
        g.set(Calendar.DAY_OF_MONTH, 15);

        g.setMinimalDaysInFirstWeek(4);
        return g.getActualMaximum(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Returns the UNIX timestamp of a given week of a given year (when the week starts)
     * @param year the year
     * @param week the week
     * @return the UNIX timestamp in seconds of the time when the week starts
     */
    public static long weekStartSeconds(int year, int week) {
        // The result is in seconds, that is the calendar's milliseconds divided by 1000.
        Calendar g = new GregorianCalendar();

        g.setFirstDayOfWeek(Calendar.MONDAY);
        g.setMinimalDaysInFirstWeek(4);
        g.set(Calendar.YEAR, year);
        g.set(Calendar.WEEK_OF_YEAR, week);

        // These fields are set after the week so that the date resolves to the Monday of that week
        // at 00:00:00.000 local time.
        g.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        g.set(Calendar.HOUR_OF_DAY, 0);
        g.set(Calendar.MINUTE, 0);
        g.set(Calendar.SECOND, 0);
        g.set(Calendar.MILLISECOND, 0);

        return g.getTimeInMillis() / 1000;
    }

    /**
     * Gets a formatted week range from week and year
     * @param year the year
     * @param week the week
     * @return the range from the first to the last day of the week
     */
    public static String formatWeekRange(Context context, int year, int week) {
        // Converted back to milliseconds for Date and Calendar.
        long start = weekStartSeconds(year, week) * 1000;
        // The pattern comes from the date_short string resource, so the same formatter is used for
        // both ends of the range.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(context.getString(R.string.date_short));
        String startString = dateFormatter.format(new Date(start));
        // Last millisecond of the week in local time, also in weeks with a daylight saving change
        Calendar end = new GregorianCalendar();
        end.setTimeInMillis(start);
        end.add(Calendar.DAY_OF_MONTH, 7);
        String endString = dateFormatter.format(new Date(end.getTimeInMillis() - 1));

        return startString + " \u2013 " + endString;
    }

    /**
     * Formats a duration in minutes to hours and minutes
     * @param duration the duration in minutes
     * @return {x h y min}
     */
    public static String formatDuration(Context context, double duration) {
        String time;
        // Fractional minutes are dropped. For example, 135.7 becomes 135, which is formatted with
        // the plurals for 2 hours and 15 minutes. A value of 45 gives minutes only, and 60 gives 1
        // hour plus 0 minutes.
        int durationInt = (int) duration;
        if(durationInt >= 60) {
            time = String.format("%s %s",
                    context.getResources().getQuantityString(R.plurals.count_hours,durationInt / 60,durationInt / 60),                context.getResources().getQuantityString(R.plurals.count_minutes,durationInt % 60, (durationInt) % 60));
        } else {
            time = context.getResources().getQuantityString(R.plurals.count_minutes,durationInt % 60, (durationInt) % 60);
        }
        return time;
    }

    /**
     * Reduces an calendar event to its date by setting times to 0
     * @param cal the timestamp to be reduced
     * @return the reduced calendar object
     */
    public static Calendar truncateToDay(Calendar cal) {
        // Mutates the calendar that is passed in and returns the same instance, so a caller that
        // needs the original time must copy it first.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Returns a timestamp representing 'now' if time equals 0. This value is intended to be used as
     * default.
     *
     * @param t UNIX timestamp
     * @return {@code t}, if {@code t} is not equal to zero, otherwise a timestamp of now
     */
    public static long orNow(long t) {
        // Zero marks an unset time, and it is replaced by the current time in seconds.
        if (t == 0) {
            return (System.currentTimeMillis() / 1000);
        }
        return t;
    }

    /**
     * Calculates the week for a specific day of the year, semantic of ISO 8601
     * @param day the date to process
     * @return the week
     */
    public static int weekOfYear(long day) {
        Calendar g = new GregorianCalendar();

        g.setFirstDayOfWeek(Calendar.MONDAY);
        g.setMinimalDaysInFirstWeek(4);

        // day is in seconds.
        g.setTime(new Date(day*1000));

        return g.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Calculates the ISO 8601 week year for a specific day of the year.
     * ISO 8601 requires a minimum of 4 days of a week to belong to a year
     * for this week to be included within this year.
     * @param day the date to process
     * @return the ISO 8601 week year
     */
    public static int weekYear(long day) {
        Calendar g = new GregorianCalendar();

        g.setFirstDayOfWeek(Calendar.MONDAY);
        g.setMinimalDaysInFirstWeek(4);

        g.setTime(new Date(day*1000));

        // WEEK_OF_YEAR uses week-based numbering but YEAR is the calendar year, so days near the
        // turn of the year need correcting. A January day that is still in week 52 or 53 belongs
        // to the previous week year; for example, a Friday 1 January falls in week 53. A December
        // day that is in week 1 belongs to the next week year.
        switch (g.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
                if(g.get(Calendar.WEEK_OF_YEAR) >= 52) {
                    return g.get(Calendar.YEAR) - 1;
                }
                break;
            case Calendar.DECEMBER:
                if(g.get(Calendar.WEEK_OF_YEAR) <= 1) {
                    return g.get(Calendar.YEAR) + 1;
                }
                break;
        }
        return g.get(Calendar.YEAR);
    }
}
