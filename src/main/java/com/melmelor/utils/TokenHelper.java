package com.melmelor.utils;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Session token of the signed-in user, kept in the "token" preference.
 */
public class TokenHelper {

    public static boolean tokenAvailable(Context context) {
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("token", "");
        return token != null && !token.isEmpty();
    }
}
