/*
 * Saves and reads one flag, whether premium was purchased, in a private shared preferences file
 * under a fixed key.
 */
package com.dalvolix.statusuploader;

import android.content.Context;

public class PrefsUtils {

    final static String PREFS = "private_prefs";
    final static String PURCHASED_KEY = "purchased_premium";

    /**
     * apply() writes in the background, so an immediate read still sees the new value.
     */
    public static void storeIsPurchased(Context context, boolean val) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PURCHASED_KEY, val)
                .apply();
    }

    /**
     * Returns false until a value has been stored.
     */
    public static boolean getIsPurchased(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(PURCHASED_KEY, false);
    }
}
