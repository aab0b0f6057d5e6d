// Stand-in for the IM kit's language configuration, written from this app's calls.
package io.rong.imkit;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import io.rong.imkit.utilities.LangUtils;

public class RongConfigurationManager {
    private static final RongConfigurationManager sInstance = new RongConfigurationManager();
    private final Locale systemLocale = Locale.getDefault();

    public static RongConfigurationManager getInstance() {
        return sInstance;
    }

    /** A context whose resources use the chosen app language (the context itself when none is chosen). */
    public Context getConfigurationContext(Context context) {
        LangUtils.RCLocale locale = LangUtils.getAppLocale(context);
        if (locale == LangUtils.RCLocale.LOCALE_AUTO) {
            return context;
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale.toLocale());
        return context.createConfigurationContext(config);
    }

    public LangUtils.RCLocale getAppLocale(Context context) {
        return LangUtils.getAppLocale(context);
    }

    public Locale getSystemLocale() {
        return systemLocale;
    }

    /** Saves the language and applies it to the application's resources. */
    public void switchLocale(LangUtils.RCLocale locale, Context context) {
        LangUtils.saveLocale(context, locale);
        Resources resources = context.getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale.toLocale());
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
