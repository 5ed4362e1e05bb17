package com.fendara.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * The device's phone facts: its country and line number, and a country's dial prefix.
 */
public class PhoneUtils {

    /**
     * @return the ISO 3166 alpha-2 code (e.g. "fr") of the SIM, else of the network, else of the
     * device locale; null when none is known
     */
    public static String getCurrentPhoneCountryCodeNumber(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = manager != null ? manager.getSimCountryIso() : null;
        if ((iso == null || iso.length() != 2) && manager != null) {
            iso = manager.getNetworkCountryIso();
        }
        if (iso == null || iso.length() != 2) {
            iso = Locale.getDefault().getCountry();
        }
        return iso != null && iso.length() == 2 ? iso.toLowerCase(Locale.ENGLISH) : null;
    }

    /**
     * @return the dial prefix of the ISO code (e.g. "+33" for "fr"), or null for an unknown code
     */
    public static String prefixFor(String iso) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase(Locale.ENGLISH));
        return code > 0 ? "+" + code : null;
    }

    /**
     * @return the SIM's line number, or null when it is unknown or may not be read
     */
    public static String getCurrentPhoneNumber(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return manager != null ? manager.getLine1Number() : null;
        } catch (SecurityException e) {
            return null;
        }
    }
}
