/*
 * Static helpers that convert between Date values, minute counts and compact digit strings
 * (yyyyMMddHHmm for date-times, yyyyMMdd for dates) through two shared SimpleDateFormat instances.
 */
package app.timetable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmm");
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    public static int minutesBetween(Date endTime, Date startTime) {
        // Integer division truncates toward zero, so 90 seconds gives 1 and minus 90 seconds gives
        // -1.
        return (int)((endTime.getTime() - startTime.getTime()) / 60000);
    }

    public static Boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static String formatDate(Date value) {
        return dateFormat.format(value);
    }

    public static Date addMinutes(Date value, int minutes) {
        return new Date(value.getTime() + minutes * 60000);
    }

    public static String formatDateTime(Date value) {
        return timeFormat.format(value);
    }

    public static Date parseDateTime(String text) {
        try {
            return timeFormat.parse(text);
        }
        catch (Exception exc) {
            exc.printStackTrace();
            // Text that does not parse yields null after the stack trace is printed, so callers
            // must check for null.
            return null;
        }
    }
}
