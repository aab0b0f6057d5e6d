/*
 * Static date helpers used for parsing, formatting, minute spans within a day, a same-year check,
 * and the default time for scheduled sending.
 */
package cn.rongcloud.rce.lib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期的格式化与比较。
 */
public class DateUtils {
    private DateUtils() {
    }

    /**
     * @return 解析出的日期，格式不符时为 null
     */
    public static Date stringToDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            // A new formatter is made for each call, so concurrent callers share no
            // SimpleDateFormat state. parse(String) reads only a matching prefix, so trailing text
            // after a valid date is ignored.
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String dateToString(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A null date gives "" instead of throwing.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * @return 一天之内从 start 向后到 end 的分钟数（end 早于 start 时跨过午夜，如 22:00 到 07:00 为 540）
     */
    public static long compareMin(Date start, Date end) {
        // Integer division drops leftover seconds toward zero: a 90-second gap gives 1, and a gap
        // of -90 seconds gives -1.
        long minutes = (end.getTime() - start.getTime()) / (60 * 1000);
        // Keeps the minute count within 0..1439 by working modulo one day. End 30 minutes before
        // start: -30 becomes 1410. Times 25 hours apart give 60, because whole days are dropped.
        return ((minutes % (24 * 60)) + 24 * 60) % (24 * 60);
    }

    /**
     * Both years are read in the default time zone.
     */
    public static boolean isCurrentYear(long timeMillis) {
        Calendar now = Calendar.getInstance();
        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(timeMillis);
        return now.get(Calendar.YEAR) == other.get(Calendar.YEAR);
    }

    /**
     * 定时发送的默认时间：一小时后的整点，格式 "yyyy-MM-dd HH:mm"。
     */
    public static String getDefaultScheduleTime() {
        Calendar calendar = Calendar.getInstance();
        // Adding the hour rolls the date when needed: at 23:10 the result is the next day at
        // 00:00, and at 14:35 it is 15:00.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return dateToString(calendar.getTime(), "yyyy-MM-dd HH:mm");
    }
}
