/*
 * Converts between Date and fixed compact string forms (yyyyMMdd, yyyyMMddHHmm, yyyyMMddHHmmss,
 * yyyy-MM-dd, HH:mm) and measures whole-minute gaps. Every pattern uses Locale.US, so digits stay
 * ASCII whatever the device language. Each named conversion goes through formatWith or parseWith
 * with one of the shared static formatters.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    public static SimpleDateFormat fullTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    public static SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
    public static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    static {
        // Chinese weekday names, Sunday first
        String[] dayOfWeekNames = {"日","一","二","三","四","五","六"};
    }

    public static Date parseDay(String day) {
        return parseWith(dayFormat, day);
    }

    private static String formatWith(SimpleDateFormat simpleDateFormat, Date date) {
        return simpleDateFormat.format(date);
    }

    /**
     * Returns null instead of throwing when the string does not match the pattern.
     */
    private static Date parseWith(SimpleDateFormat simpleDateFormat, String str) {
        Date d;
        try {
            d = simpleDateFormat.parse(str);
        } catch (Exception e) {
            e.printStackTrace();
            d = null;
        }
        return d;
    }

    /**
     * Turns a yyyyMMdd string into yyyy-MM-dd by parsing and reformatting it.
     */
    public static String reformatDay(String day) {
        return formatDate(parseDay(day));
    }

    public static String formatDay(Date date) {
        return formatWith(dayFormat, date);
    }

    public static String formatDate(Date date) {
        return formatWith(dateFormat, date);
    }

    public static Date parseMinute(String minute) {
        return parseWith(minuteFormat, minute);
    }

    public static String formatMinute(Date date) {
        return formatWith(minuteFormat, date);
    }

    public static String formatFullTime(Date date) {
        return formatWith(fullTimeFormat, date);
    }

    public static String formatTime(Date date) {
        return formatWith(timeFormat, date);
    }

    /**
     * Builds a new formatter per call, so any pattern works without touching the shared ones.
     */
    public static String formatWithPattern(Date date, String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        return formatWith(simpleDateFormat, date);
    }

    /**
     * Signed d1 minus d2, truncated toward zero: d1 90 seconds after d2 gives 1, and 90 seconds
     * before gives -1.
     */
    public static int minutesBetween(Date d1, Date d2) {
        return (int) ((d1.getTime() - d2.getTime()) / 60000);
    }

    /**
     * Same truncation applied to the absolute difference, so the result is never negative.
     */
    public static int absMinutesBetween(Date d1, Date d2) {
        return (int) (Math.abs(d1.getTime() - d2.getTime()) / 60000);
    }
}
