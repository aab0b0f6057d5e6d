// Stand-in for the IM kit's language helpers, written from this app's calls: the app language is
// the one chosen in settings, or the system's when none was chosen.
package io.rong.imkit.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class LangUtils {
    private static final String PREFS = "RongKitLocaleConfig";
    private static final String KEY_LOCALE = "app_locale";

    public static class RCLocale {
        public static final RCLocale LOCALE_CHINA = new RCLocale("zh");
        public static final RCLocale LOCALE_US = new RCLocale("en");
        /** No language chosen: follow the system. */
        public static final RCLocale LOCALE_AUTO = new RCLocale("auto");

        private final String value;

        private RCLocale(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        public Locale toLocale() {
            if (this == LOCALE_CHINA) {
                return Locale.SIMPLIFIED_CHINESE;
            } else if (this == LOCALE_US) {
                return Locale.US;
            }
            return Locale.getDefault();
        }

        public static RCLocale valueOf(String value) {
            if (LOCALE_CHINA.value.equals(value)) {
                return LOCALE_CHINA;
            } else if (LOCALE_US.value.equals(value)) {
                return LOCALE_US;
            }
            return LOCALE_AUTO;
        }
    }

    /** The language in use: the chosen one, else China for a Chinese system and US otherwise. */
    public static RCLocale getCurrentLanguage(Context context) {
        RCLocale locale = getAppLocale(context);
        if (locale != RCLocale.LOCALE_AUTO) {
            return locale;
        }
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())
                ? RCLocale.LOCALE_CHINA : RCLocale.LOCALE_US;
    }

    public static RCLocale getAppLocale(Context context) {
        return RCLocale.valueOf(prefs(context).getString(KEY_LOCALE, RCLocale.LOCALE_AUTO.value()));
    }

    public static void saveLocale(Context context, RCLocale locale) {
        prefs(context).edit().putString(KEY_LOCALE, locale.value()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
