/*
 * Converts between dates and the text patterns used for stored and shown times, and works out age,
 * same-day checks and minute differences. Every parse and format builds a new SimpleDateFormat in
 * the Japanese locale, so no formatter is shared between threads. The calendar helpers compare
 * fields of Calendar instances in the device's default time zone.
 */
package com.evnera.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the server and the local database store them: "yyyy-MM-dd" for birthdays and
 * "yyyy-MM-dd HH:mm:ss" for created times, both in the device's time zone.
 */
public class DateUtil {

    /**
     * Returns null when the text is null or does not match "yyyy-MM-dd".
     */
    public static Date parseDate(String text) {
        return parse(text, "yyyy-MM-dd");
    }

    /**
     * Returns null when the text is null or does not match "yyyy-MM-dd HH:mm:ss".
     */
    public static Date parseDateTime(String text) {
        return parse(text, "yyyy-MM-dd HH:mm:ss");
    }

    private static Date parse(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            // parse reads from the start of the text and ignores trailing characters, so
            // "2024-03-05x" parses. Parsing is lenient by default, so "2024-02-30" rolls over to
            // 2024-03-01.
            return new SimpleDateFormat(pattern, Locale.JAPAN).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Date date, String pattern) {
        // A null date throws here; only the parse path checks for null.
        return new SimpleDateFormat(pattern, Locale.JAPAN).format(date);
    }

    /**
     * Time shown on list rows and chat bubbles, e.g. "2024/03/05 09:07".
     */
    public static String formatForDisplay(Date date) {
        return formatDate(date, "yyyy/MM/dd HH:mm");
    }

    /**
     * Whole years from the birthday to today; the year counts only once the birthday has passed.
     */
    public static int getAge(Date birthday) {
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Example: born 2000-08-20 and today is 2024-08-19. The years give 24, the month is the
        // same and the day is earlier, so the result is 23. On 2024-08-20 it stays 24.
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * True when the date falls on the current calendar day in the device's time zone.
     */
    public static boolean isToday(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar now = Calendar.getInstance();
        // DAY_OF_YEAR alone would match the same day in other years, so the year is compared too.
        return day.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Whole minutes from one date to the other, negative when to is earlier.
     */
    public static long minutesBetween(Date from, Date to) {
        // Integer division truncates toward zero, so 90 seconds gives 1 and -90 seconds gives -1.
        return (to.getTime() - from.getTime()) / 60000L;
    }
}
