package com.melmelor.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Location updates from every enabled provider of LocationManager (passive excluded), delivered on
 * the main thread to one listener. Updates start when the helper is made; onStop ends them and
 * onResume starts them again.
 */
public class LocationHelper implements LocationListener {
    private static final String TAG = LocationHelper.class.getSimpleName();
    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 0;

    private final LocationManager locationManager;
    private OnLocationChangeListener onLocationChangeListener;
    private Location lastLocation;

    public interface OnLocationChangeListener {
        void onLocationChange(Location location);
    }

    public LocationHelper(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        lastLocation = getBestLastKnownLocation();
        onResume();
    }

    /**
     * Sets the listener; when a fix is already known it is handed over at once.
     */
    public void setOnMyLocationChangeListener(OnLocationChangeListener listener) {
        this.onLocationChangeListener = listener;
        if (listener != null && lastLocation != null) {
            listener.onLocationChange(lastLocation);
        }
    }

    public void onStop() {
        locationManager.removeUpdates(this);
    }

    public void onResume() {
        locationManager.removeUpdates(this);
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            try {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e(TAG, "requestLocationUpdates " + provider + ": " + e.getMessage());
            }
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        lastLocation = location;
        if (onLocationChangeListener != null) {
            onLocationChangeListener.onLocationChange(location);
        }
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    public static Location createLocation(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private Location getBestLastKnownLocation() {
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e(TAG, "getLastKnownLocation " + provider + ": " + e.getMessage());
            }
        }
        return best;
    }
}
