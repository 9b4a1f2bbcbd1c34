// Stand-in for Lingver (com.yariksoffice.lingver), not served by any registry: sets the app locale.
package com.yariksoffice.lingver;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the application's locale: init applies the given language to the application, and
 * setLocale switches the default locale and the resources' configuration of the given context and
 * of its application.
 */
public class Lingver {
    private static Lingver instance;

    private Lingver() {
    }

    public static Lingver getInstance() {
        return instance;
    }

    public static void init(Application application, String defaultLanguage) {
        instance = new Lingver();
        instance.setLocale(application, new Locale(defaultLanguage));
    }

    public void setLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        updateResources(context, locale);
        if (context.getApplicationContext() != null && context.getApplicationContext() != context) {
            updateResources(context.getApplicationContext(), locale);
        }
    }

    private void updateResources(Context context, Locale locale) {
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
