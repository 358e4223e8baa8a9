/*
 * Chooses the locale the app runs in. A system language code found in the static list is replaced
 * by a plain Russian locale, while any other locale is returned as the same object that was passed
 * in.
 */
package com.brarilor.mobile.mathforkids.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleManager {

    private final static String RUS_LOCALE = "ru";

    public static List<String> rusLanguageLocales = new ArrayList<String>();

    static {
        rusLanguageLocales.add("az");
        rusLanguageLocales.add("hy");
        rusLanguageLocales.add("be");
        rusLanguageLocales.add("lt");
        rusLanguageLocales.add("ro");
        rusLanguageLocales.add("et");
        rusLanguageLocales.add("kk");
    }

    /**
     * For example, "kk" gives Locale("ru"), while "en-US" comes back unchanged.
     */
    public static Locale getAppLocale(Locale defaultLocale) {
        if (rusLanguageLocales.contains(defaultLocale.getLanguage())) {
            return new Locale(RUS_LOCALE);
        } else {
            return defaultLocale;
        }
    }

}
