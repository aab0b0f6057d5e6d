package io.rongcloud.moment.kit.adapter.viewholder;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Display name of a month number (1 to 12) in the current language, for the header date of
 * languages that show the day and the month apart.
 */
public class Month {

    public static String valueOf(int month) {
        String[] names = DateFormatSymbols.getInstance(Locale.getDefault()).getShortMonths();
        if (month < 1 || month > 12) {
            return String.valueOf(month);
        }
        return names[month - 1];
    }
}
