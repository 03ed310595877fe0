package com.midavel.facetracker;

import java.util.Locale;

/**
 * Helpers for the requests sent to the portal.
 */
public class NetUtils {

    /**
     * The language of the device's locale, such as "en"; sent as user_lang.
     */
    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
