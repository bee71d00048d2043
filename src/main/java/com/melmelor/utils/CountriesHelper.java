package com.melmelor.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Country of a position, through the platform Geocoder.
 */
public class CountriesHelper {
    private static final String TAG = CountriesHelper.class.getSimpleName();

    /**
     * ISO 3166 country code (for example "ES") of the position, the form contracts store their
     * country in. Null when the geocoder has no answer.
     */
    public static String getCountryLocaleFromLocation(Context context, double latitude, double longitude) {
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getCountryCode();
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "getCountryLocaleFromLocation: ", e);
        }
        return null;
    }
}
