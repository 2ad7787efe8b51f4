/*
 * Applies a locale to the app's resources and saves its language and country in the default shared
 * preferences. The getters read back only the language.
 */
package com.solnevan.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.Locale;

public class Language {
    public static final String ZH_HK = "zh";
    public static final String EN_US = "en";

    private static final String LANGUAGE = "language";
    private static final String COUNTRY = "country";

    public static void switchLanguage(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();

        // The configuration object is updated in place and then pushed back with
        // updateConfiguration, so strings resolved after this call use the new locale.
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, dm);
        // commit() writes synchronously, so the saved language is already stored when the method
        // returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LANGUAGE, locale.getLanguage())
                .putString(COUNTRY, locale.getCountry()).commit();
    }

    public static Locale getDefaultLanguage(Context context){
        // Falls back to "en" when nothing is stored. A stored "zh" gives new Locale("zh") with no
        // country.
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE, EN_US);
        return new Locale(language);
    }

    public static String GetLanguageString(Context context){
        // Unlike getDefaultLanguage, this returns "" when no language has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE, "");
    }
}
