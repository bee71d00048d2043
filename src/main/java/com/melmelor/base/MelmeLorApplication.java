package com.melmelor.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melmelor.database.DatabaseHelper;
import com.melmelor.database.model.Contract;
import com.melmelor.database.model.GGroup;
import com.melmelor.database.model.SmsSos;
import com.melmelor.managers.GroupsManager;
import com.melmelor.managers.PermissionManager;
import com.melmelor.module.R;
import com.melmelor.services.ServiceConstants;
import com.melmelor.services.ServiceGroupsManager;
import com.melmelor.services.ServiceManager;
import com.melmelor.services.callbacks.CallbackGetContracts;
import com.melmelor.services.callbacks.CallbackGetGroupsUser;
import com.melmelor.services.callbacks.CallbackGetSmsSos;
import com.melmelor.utils.CheckConnectivity;
import com.melmelor.utils.CountriesHelper;
import com.melmelor.utils.LocationHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * The Application: it reads back the saved environment at start, and owns a lazily created
 * DatabaseHelper, the most recent location fix, and helpers that refresh contracts, SMS SOS
 * entries and groups from the server.
 */
public class MelmeLorApplication extends Application {
    private final String TAG = "MelmeLorApplication";
    private DatabaseHelper databaseHelper;

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        ServiceConstants.URL.BASE = getSharedPreferences("helpMePreferences", MODE_PRIVATE)
                .getString("environment", ServiceConstants.URL.BASE);
    }

    /**
     * Created on first use and reused for the lifetime of this instance.
     */
    public DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(this);
        }
        return databaseHelper;
    }

    public static Context getAppContext() {
        return MelmeLorApplication.context;
    }

    private static Context context;

    private Location currentLocation;

    /**
     * Check if the user have a valid contract
     */
    public boolean userHaveContractValid() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The timestamp is in seconds, so data older than 5 * 60 = 300 s is refetched. A missing
        // key reads as 0, so the first call always downloads. The result arrives through a
        // callback, so the check below may still see the previously stored contracts.
        if ((System.currentTimeMillis() / 1000) - mPrefs.getLong("lastGetContractTimestamp", 0) >= 5 * 60) {
            downloadContracts();
        }
        //get contracts
        ArrayList<Contract> contractsActive = getDatabaseHelper().getContractsActive();
        // A null list returns false and leaves the saved state unchanged.
        if (contractsActive != null) {
            Location lastKnownLocation = getLastKnownLocation();
            // Stays null when there is no fix or no connectivity, which falls back to the saved
            // state below.
            String country = null;
            if (lastKnownLocation != null)
            {
                //get country by current location
                if (CheckConnectivity.checkConnectivity(MelmeLorApplication.this))
                    country = CountriesHelper.getCountryLocaleFromLocation(MelmeLorApplication.this, lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            }
            else
            {
                // No fix yet: start listening so a later call can use currentLocation. This call
                // still answers from the saved state.
                initGetLocation();
            }


            if (country != null)
            {
                //if current location != null
                boolean result = false;
                for (int i = 0; i < contractsActive.size(); i++) {
                    if (contractsActive.get(i).getCountry() != null) {
                        // Matching ignores case, so "FR" matches "fr". Contracts without a country
                        // are skipped.
                        if (contractsActive.get(i).getCountry().toLowerCase().equals(country.toLowerCase())) {
                            result = true;
                            break;
                        }
                    }
                }
                // Saved so that calls made without a location reuse this answer. It defaults to
                // false if never saved.
                mPrefs.edit().putBoolean("lastStateContract", result).apply();
                return result;
            }
            else
                //if not found location return last state saved
                return mPrefs.getBoolean("lastStateContract", false);
        }
        return false;
    }

    /**
     * Returns the newest by getTime() among currentLocation and the GPS, network and passive
     * fixes. Returns null without permission or when all are null.
     */
    public Location getLastKnownLocation() {
        if (PermissionManager.checkPermissions(999, context)) {
            try {

                LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                Location gpsLocation = mLocationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLocation = mLocationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Location passiveLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);


                //start from the current location and keep the most recent one
                Location resultLocation = currentLocation;
                // On equal times the earlier candidate is kept.
                if (resultLocation == null || (gpsLocation != null && resultLocation.getTime() < gpsLocation.getTime())) {
                    resultLocation = gpsLocation;
                }

                if (resultLocation == null || (networkLocation != null && resultLocation.getTime() < networkLocation.getTime())) {
                    resultLocation = networkLocation;
                }

                // The passive fix wins only when it is strictly newer, or when nothing else is
                // available.
                if (resultLocation != null && (passiveLocation == null || resultLocation.getTime() >= passiveLocation.getTime()))
                    return resultLocation;
                return passiveLocation;
            } catch (SecurityException e) {
                Log.e(TAG, "getLastKnownLocation: ", e);
            }
        }
        return null;

    }

    private LocationHelper locationHelper;

    /**
     * The helper is created once and resumed on later calls. Its listener keeps the first non-null
     * fix and stops updates.
     */
    private void initGetLocation() {
        if (locationHelper == null) {

            locationHelper = new LocationHelper(MelmeLorApplication.this);
            locationHelper.setOnMyLocationChangeListener(new LocationHelper.OnLocationChangeListener() {
                @Override
                public void onLocationChange(Location location) {
                    if (location != null) {

                        currentLocation = location;
                        locationHelper.onStop();
                    }
                }
            });
        } else
            locationHelper.onResume();
    }

    /**
     * On success the server list replaces all stored SMS SOS entries. On error the stored data is
     * left as it is.
     */
    public void downloadSmsSos()
    {
        ServiceManager.getSmsSos(getApplicationContext(), new CallbackGetSmsSos() {
            @Override
            public void finish(ArrayList<SmsSos> result) {
                getDatabaseHelper().replaceAllSmsSos(result);
            }

            @Override
            public void error(String error) {

            }
        });
    }

    /**
     * Stored contracts are replaced only on success; an error leaves the database untouched.
     */
    public void downloadContracts() {

        ServiceManager.getContracts(getApplicationContext(), new CallbackGetContracts() {
            @Override
            public void finish(ArrayList<Contract> contracts) {
                getDatabaseHelper().replaceContracts(contracts);
            }

            @Override
            public void error(String error) {
            }
        });
    }

    /**
     * Download all groups from server
     */
    public void downloadGroups()
    {
        ServiceGroupsManager.getGroupsUser(MelmeLorApplication.this, new CallbackGetGroupsUser() {
            @Override
            public void finish(ArrayList<GGroup> groupsSupervisor, ArrayList<GGroup> groupsSubscriber) {
                // A null supervisor list leaves both the stored groups and GroupsManager as they
                // were.
                if (groupsSupervisor != null)
                {
                    getDatabaseHelper().deleteAndInsertListGroups(groupsSupervisor);
                    //Reinitialize all groups
                    GroupsManager.reinitializeAll(MelmeLorApplication.this);


                }
            }
            @Override
            public void error(String error) {

            }
        });
    }

    /**
     * Synchronized so that concurrent first calls share one Tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker =
                    GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    private Tracker tracker;

}
