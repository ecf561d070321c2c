package it.solvanor.library;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Makes a language code ("en", "it", ...) the default locale and the locale of a context's
 * configuration.
 */
public class LocaleHelper {

    /**
     * Updates the context's own resources too, for callers that keep using it, and returns a
     * context whose configuration uses the language.
     */
    public static Context setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());

        return context.createConfigurationContext(config);
    }
}
