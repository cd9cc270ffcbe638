/*
 * Builds a context whose configuration uses the app's chosen language. setLocale reads
 * "pref_language", a number stored as a string, where 1 to 4 pick en, ru, es or et. A missing,
 * unparsable or zero value is resolved from the system language, and the result is saved back. The
 * locale is applied through LocaleList on N and later, then through a new configuration context on
 * N_MR1 and later or by updating the resources in place on earlier versions. The result is wrapped
 * in a ContextUtils.
 */
package com.lorvito.updater;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import com.lib.logger.Logger;

import java.util.Locale;

public class ContextUtils extends ContextWrapper {

    public static ContextWrapper setLocale(Context context) {
        // Starting at 0 sends a missing or unparsable preference into auto mode.
        int pref_language = 0;
        Resources res = context.getResources();
        // This is the resources' own configuration object, changed in place below; before N_MR1
        // updateConfiguration pushes it back to res.
        Configuration config = res.getConfiguration();
        SharedPreferences SharedPrefAll = PreferenceManager.getDefaultSharedPreferences(context);
        if (SharedPrefAll.contains("pref_language")) {
            try {
                pref_language = Integer.valueOf(SharedPrefAll.getString("pref_language", "1"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        String pref_localiz = "en";
        // Values outside 0 to 4 keep "en" and are not saved.
        switch (pref_language) {
            case 0: //auto mode
                //###########################-Set language if it equal 0-#################################
                String Language;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    Language= Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
                else
                    Language = Resources.getSystem().getConfiguration().locale.getLanguage();
                // Belarusian and Ukrainian system languages are mapped to Russian.
                if (Language.equals("ru") || Language.equals("be") || Language.equals("uk"))
                {
                    pref_language = 2; //ru
                    pref_localiz = "ru";
                    Logger.v("SetDefaultLocale", "Value rus", false);
                }
                else if (Language.equals("es"))
                {
                    pref_language = 3; //es
                    pref_localiz = "es";
                    Logger.v("SetDefaultLocale", "Value spain", false);
                }
                else if (Language.equals("et"))
                {
                    pref_language = 4; //et
                    pref_localiz = "et";
                    Logger.v("SetDefaultLocale", "Value estonian", false);
                }
                else
                {
                    pref_language = 1; //en
                    pref_localiz = "en";
                    Logger.v("SetDefaultLocale", "Value en", false);
                }
                // Saving the detected number means later calls, and CheckVersionTask, find an
                // explicit language and skip detection.
                SharedPrefAll.edit().putString("pref_language", String.valueOf(pref_language)).commit();
                break;
            case 1: //en
                pref_localiz = "en";
                break;
            case 2: //ru
                pref_localiz = "ru";
                break;
            case 3: //es
                pref_localiz = "es";
                break;
            case 4: //et
                pref_localiz = "et";
                break;
        }
        Locale locale = new Locale(pref_localiz);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            LocaleList localeList = new LocaleList(locale);
            // Setting the default LocaleList also changes the process-wide default Locale.
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
        }
        else {
            config.locale = locale;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // From N_MR1 the original context's resources are left untouched; only the returned
            // wrapper carries the new configuration.
            context = context.createConfigurationContext(config);
        }
        else res.updateConfiguration(config, res.getDisplayMetrics());
        return new ContextUtils(context);
    }

    public ContextUtils(Context base) {
        super(base);
    }
}
