/*
 * Applies the saved LOCALE preference, or en when none is saved, as the language of each activity
 * that extends this class. attachBaseContext stores the value in PaytoolsApp.mLocale and wraps the
 * context with LocaleHelper. It then passes an empty override configuration through
 * updateConfigurationIfSupported, which fills in that locale.
 */
package it.solvanor.paytools;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import it.solvanor.library.LocaleHelper;

import java.util.Locale;

public class PayToolsActivity extends AppCompatActivity
{
    protected void attachBaseContext(Context context)
    {
        PaytoolsApp.mLocale = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("LOCALE", "en");
        super.attachBaseContext(LocaleHelper.setLocale(context, PaytoolsApp.mLocale));
        applyOverrideConfiguration(new Configuration());
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration)
    {
        super.applyOverrideConfiguration(updateConfigurationIfSupported(overrideConfiguration));
    }

    private Configuration updateConfigurationIfSupported(Configuration cfg)
    {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // A configuration that already names a locale is returned unchanged; the check uses
            // the locale list from API 24 on and the single locale field before that.
            if (!cfg.getLocales().isEmpty())
                return cfg;
        }
        else
        {
            if (cfg.locale != null)
                return cfg;
        }

        // No locale set: fall back to the app locale
        locale = new Locale(PaytoolsApp.mLocale);
        // An empty configuration, such as the new one passed from attachBaseContext, gets the app
        // locale here.
        cfg.setLocale(locale);
        return cfg;
    }
}
