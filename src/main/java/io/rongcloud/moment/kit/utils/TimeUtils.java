package io.rongcloud.moment.kit.utils;

import android.content.Context;

import io.rongcloud.moment.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts of the moment screens.
 */
public class TimeUtils {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    public static Calendar getCalendar(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar;
    }

    /**
     * Month of the year, 1 to 12.
     */
    public static int getDateMonth(long timestamp) {
        return getCalendar(timestamp).get(Calendar.MONTH) + 1;
    }

    /**
     * Formats the time with the date pattern held by the string resource formatResId.
     */
    public static String formatDate(Context context, long timestamp, int formatResId) {
        String pattern = context.getResources().getString(formatResId);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * Feed time: "刚刚" within a minute, minutes and hours ago within the day, "昨天" and the time
     * for yesterday, the month and day in this year, the full date before it.
     */
    public static String getMomentTimeFormat(long timestamp, Context context) {
        long now = System.currentTimeMillis();
        long diff = now - timestamp;
        Calendar today = getCalendar(now);
        Calendar time = getCalendar(timestamp);
        if (diff >= 0 && diff < MINUTE) {
            return context.getString(R.string.rc_moment_time_just_now);
        }
        if (isSameDay(today, time)) {
            if (diff >= 0 && diff < HOUR) {
                return context.getString(R.string.rc_moment_time_minutes_ago, diff / MINUTE);
            }
            if (diff >= 0) {
                return context.getString(R.string.rc_moment_time_hours_ago, diff / HOUR);
            }
        }
        Calendar yesterday = getCalendar(now);
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(yesterday, time)) {
            return context.getString(R.string.rc_moment_time_yesterday) + " "
                    + formatDate(context, timestamp, R.string.rc_moment_time_format_hour);
        }
        if (today.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
            return formatDate(context, timestamp, R.string.rc_moment_time_format_month_day);
        }
        return formatDate(context, timestamp, R.string.rc_moment_time_format_year_month_day);
    }

    /**
     * Time of a comment message: the time of day for today, "昨天" for yesterday, the date before.
     */
    public static String getConversationFormatDate(long timestamp, Context context) {
        long now = System.currentTimeMillis();
        Calendar today = getCalendar(now);
        Calendar time = getCalendar(timestamp);
        if (isSameDay(today, time)) {
            return formatDate(context, timestamp, R.string.rc_moment_time_format_hour);
        }
        Calendar yesterday = getCalendar(now);
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(yesterday, time)) {
            return context.getString(R.string.rc_moment_time_yesterday);
        }
        return formatDate(context, timestamp, R.string.rc_moment_time_format_year_month_day);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
