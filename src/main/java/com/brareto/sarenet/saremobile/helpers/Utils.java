/*
 * Static helpers that read telephony values and the display language from an activity, return a
 * fixed platform label, and normalise phone number strings; none of them keeps state.
 */
package com.brareto.sarenet.saremobile.helpers;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class Utils {

    public static String getNetworkCountryIso(Activity activity) {
        TelephonyManager tm = ((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE));
        return tm.getNetworkCountryIso();
    }

    public static String getDeviceId(Activity activity) {
        TelephonyManager tm = ((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE));
        return tm.getDeviceId();
    }

    public static String getDevice() {
        return "android";
    }

    public static String getDevicePhoneNumber(Activity activity) {
        TelephonyManager tm = ((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE));
        return tm.getLine1Number();
    }

    public static String getDeviceCurrentLocale(Activity activity) {
        // Gives the language name written in the device's default language, such as "español" for
        // a Spanish locale, rather than a language code.
        return activity.getResources().getConfiguration().locale.getDisplayLanguage();
    }

    /**
     * Strips dashes, parentheses and spaces, then turns "+" into the "00" prefix, so "+34 (94)
     * 123-456" becomes "003494123456". A null number throws.
     */
    public static String getParsedPhone(String number) {

        number = number.replace("-", "");
        number = number.replace("(", "");
        number = number.replace(")", "");
        number = number.replace(" ", "");
        number = number.replace("+", "00");

        return number;
    }
}
