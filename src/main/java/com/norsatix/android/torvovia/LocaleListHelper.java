package com.norsatix.android.torvovia;

import android.os.LocaleList;

import java.util.Locale;

/**
 * Helper class to use the LocaleList.
 */
public abstract class LocaleListHelper {

    /**
     * Convert array of Locales to the LocaleList object.
     * @param locales
     * @return the LocaleList
     */
    public static LocaleList toLocaleList(Locale[] locales) {
        // Array order becomes the preference order of the list; null or duplicate locales make
        // this constructor throw.
        return new LocaleList(locales);
    }
}
