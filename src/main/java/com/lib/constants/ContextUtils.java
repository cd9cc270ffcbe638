/*
 * Builds a Context whose resources use the app language stored under the pref_language preference,
 * and picks that language from the device's own language the first time. setLocale reads the
 * stored number and maps it to a language code. It then asks the split-install manager to fetch
 * that language's resources and puts the locale into the configuration. Finally it either derives
 * a new configuration context or updates the existing resources in place, and wraps the result in
 * a ContextUtils.
 */
package com.lib.constants;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.lib.logger.Logger;

import java.util.Locale;

/**
 * A bare ContextWrapper subclass, so that setLocale can hand back the updated context as a
 * ContextWrapper.
 */
public class ContextUtils extends ContextWrapper {

    public ContextUtils(Context base) {
        super(base);
    }

    @SuppressWarnings("deprecation")
    public static ContextWrapper setLocale(Context context) {
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();
        String newLocale;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // sl stays 0 when the preference is missing or cannot be parsed, and 0 selects the
        // system-language branch below.
        int sl = 0;
        if (sharedPref.contains("pref_language")) {
            try {
                // The value is stored as a string and parsed here; a non-numeric value is caught
                // and leaves sl at 0.
                sl = Integer.valueOf(sharedPref.getString("pref_language", "1"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Resources.getSystem() reads the device configuration rather than this app's, which this
        // method may already have changed. Belarusian and Ukrainian map to Russian, and unknown
        // languages map to English; for example, system language uk gives newLocale ru and stored
        // value 2.
        if (sl == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                newLocale = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
            } else {
                newLocale = Resources.getSystem().getConfiguration().locale.getLanguage();
            }
            if (newLocale.equals("ru") || newLocale.equals("be") || newLocale.equals("uk")) {
                Logger.v("SetDefaultLocale", "Value rus", false);
                newLocale = "ru";
                sl = 2;
            } else if (newLocale.equals("es")) {
                Logger.v("SetDefaultLocale", "Value spain", false);
                newLocale = "es";
                sl = 3;
            } else if (newLocale.equals("et")) {
                Logger.v("SetDefaultLocale", "Value estonian", false);
                newLocale = "et";
                sl = 4;
            } else {
                Logger.v("SetDefaultLocale", "Value en", false);
                newLocale = "en";
                sl = 1;
            }
            // commit() writes synchronously, so the chosen number is stored before returning, and
            // later calls take the branches below instead.
            sharedPref.edit().putString("pref_language", String.valueOf(sl)).commit();
        } else if (sl == 1) {
            newLocale = "en";
        } else if (sl == 2) {
            newLocale = "ru";
        } else if (sl == 3) {
            newLocale = "es";
        } else if (sl == 4) {
            newLocale = "et";
        } else {
            newLocale = "en";
        }

        Locale locale = new Locale(newLocale);
        SplitInstallRequest request;
        // Locale.forLanguageTag exists only from API 21, so older releases pass the Locale built
        // above.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            request = SplitInstallRequest.newBuilder().addLanguage(locale).build();
        } else {
            request = SplitInstallRequest.newBuilder().addLanguage(Locale.forLanguageTag(newLocale)).build();
        }
        // The install is started but not awaited, so the locale below is applied whether or not
        // the language resources have arrived yet.
        SplitInstallManager manager = SplitInstallManagerFactory.create(context);
        if (request != null) {
            manager.startInstall(request);
        }
        // On N and later both the process default locale list and this configuration are set;
        // earlier releases only have the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        } else {
            configuration.locale = locale;
        }

        Context updatedContext;
        // From N_MR1 a new context is created from the changed configuration; before that the
        // existing Resources object is updated in place and the same context is wrapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updatedContext = context.createConfigurationContext(configuration);
        } else {
            res.updateConfiguration(configuration, res.getDisplayMetrics());
            updatedContext = context;
        }

        return new ContextUtils(updatedContext);
    }
}
