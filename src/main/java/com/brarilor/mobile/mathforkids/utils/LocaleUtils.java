/*
 * Converts between Locale objects and "language-COUNTRY" strings, using the CountryCode library to
 * check the country, and sorts locales by their localized display names.
 */
package com.brarilor.mobile.mathforkids.utils;

import android.util.Log;

import com.neovisionaries.i18n.CountryCode;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LocaleUtils {

    /**
     * Gives "en-US" for a locale with a country, or just "en" without one.
     */
    public static String getLocaleString(final Locale l) {
        String locale = l.getLanguage();
        if (l.getCountry() != null && !l.getCountry().isEmpty()) {
            locale += "-" + l.getCountry();
        }
        return locale;
    }

    /**
     * Splits the code on hyphens. Three or more parts force the language to "zh" and take the last
     * part as the country, so "zh-Hant-TW" becomes zh and TW.
     */
    public static Locale getLocaleFromLangCountryCode(final String code) {
        String country = "";
        String language = "";

        String[] localeData = code.split("-");

        if (localeData.length >= 3) {
            country = code.split("-")[localeData.length - 1];
            language = "zh";
        } else if (localeData.length >= 2) {
            country = code.split("-")[1];
            language = code.split("-")[0];
        } else if (localeData.length >= 1) {
            language = code.split("-")[0];
        }

        try {
            // Any exception while resolving the country makes the method log the input and return
            // a locale with only the language.
            country = CountryCode.getByCode(country.toUpperCase()).getAlpha2();
        } catch (Exception e) {
            Log.e("LocaleUtils", "Skipped country " + code);
            return new Locale(language);
        }

        return new Locale(language, country);
    }

    /**
     * Sorts the list in place by display name, using the default locale's Collator, so the order
     * follows language rules rather than raw character codes.
     */
    public static void sortLocale(List<Locale> locales) {
        final Collator collator = Collator.getInstance();
        Collections.sort(locales, new Comparator<Locale>() {
            @Override
            public int compare(Locale lhs, Locale rhs) {
                return collator.compare(lhs.getDisplayName(), rhs.getDisplayName());
            }
        });
    }

}
