/*
 * Keeps the device's position reported to the active location groups stored in the local database,
 * re-checking every 15 seconds while the service runs. LocationHelper pushes each new fix into
 * mLastLocation, and the repeating update() pass reads that shared field for every active group.
 * When internet and GPS are both on, each group is handled by whether this user is its admin and
 * whether it has a fixed or a mobile position. Non-admins get their in-range flag from the
 * distance to the group's reference point, and every path ends in sendLocation, which posts the
 * coordinates to the server.
 */
package com.melmelor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melmelor.database.DatabaseHelper;
import com.melmelor.database.model.GGroup;
import com.melmelor.managers.GroupsManager;
import com.melmelor.managers.NotificationsManager;
import com.melmelor.models.Notification;
import com.melmelor.models.ModelLocation;
import com.melmelor.module.R;
import com.melmelor.services.callbacks.CallbackGetAdminLocation;
import com.melmelor.services.callbacks.CallbackSendLocation;
import com.melmelor.utils.CheckConnectivity;
import com.melmelor.utils.LocationHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupsLocationService extends Service implements LocationHelper.OnLocationChangeListener {
    private static final String TAG = "GroupsLocationService";


    private DatabaseHelper databaseHelper;
    private LocationHelper mLocationManager;
    /**
     * Null until LocationHelper delivers its first fix; update() does nothing while it is null, so
     * sendLocation never reads a missing location.
     */
    private Location mLastLocation = null;
    private Handler mHandler;
    private String myId;
    private Runnable mRunnable;
    /**
     * Last in-range result per group id, used to spot a transition between in range and out of
     * range. A group with no entry yet counts as no transition.
     */
    private HashMap<Integer, Boolean> lastIsInRange = new HashMap<>();
    /**
     * One flag shared by all groups, starting true. Each active group overwrites it, so after a
     * pass it reflects the check made for the last active group.
     */
    private boolean lastCheckConnectivity = true;


    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        Log.e(TAG, "-------------------------onStartCommand-------------------------");

        // Runs before any other work so the service is in the foreground as soon as a start
        // command arrives.
        startForeground();

        // A repeated start command first stops the previous LocationHelper and the pending
        // runnable, so listeners and 15-second loops do not stack up.
        destroyAll();

        mLocationManager = new LocationHelper(getApplicationContext());
        mLocationManager.setOnMyLocationChangeListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Compared with each group's admin id to decide whether this device reports as the group's
        // admin.
        myId = prefs.getString("userId", "");

        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                update();
                // Each run schedules the next one, so the loop keeps going until destroyAll
                // removes the pending callback.
                mHandler.postDelayed(mRunnable, 15000); // This will be run again 15 seconds from now.
            }
        };
        // The first pass runs at once, on the thread that called onStartCommand; only later passes
        // wait 15 seconds.
        mRunnable.run();

        // START_STICKY asks the system to restart the service after it is killed, which runs this
        // setup again.
        return START_STICKY;
    }


    @Override
    public void onLocationChange(Location location) {
        this.mLastLocation = location;
    }

    private void update(){
        Log.e(TAG, "update");
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        Log.e(TAG, "GPS is: " + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

        // Created lazily on the first pass and reused after that; sendLocation applies the same
        // guard.
        if(databaseHelper == null) {
            databaseHelper = new DatabaseHelper(this);
        }

        if(mLastLocation != null) {
            Log.e(TAG, "Location set: " + mLastLocation.toString());

            ArrayList<GGroup> groups = databaseHelper.getGroups();
            if (groups != null && groups.size() > 0) {
                for(int i = 0; i < groups.size(); i++) {
                    // Inactive groups are skipped entirely, so they neither send data nor change
                    // lastCheckConnectivity.
                    if (GroupsManager.isGroupActive(groups.get(i))) {
                        Log.e(TAG, "isGroupActive: " + groups.get(i).getIdGGroup());
                        //Cambia la conectividad, actualizar
                        boolean internetConect = CheckConnectivity.checkConnectivity(getApplicationContext());
                        boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        // A send needs both a network connection and the GPS provider; if either
                        // is missing, nothing is sent for this group on this pass.
                        if (internetConect && gpsOn) {
                            if (!lastCheckConnectivity) {
                                if (groups.get(i).getUserNotConnectivity()) {
                                    //TODO: sound - you are connected
                                }
                            }
                            Log.e(TAG, "INTERNET CONNECTION");

                            //Envia los datos de su posición según el tipo de evento
                            if (groups.get(i).getIdAdmin().equals(myId)) {
                                Log.e(TAG, "group admin");
                                if (groups.get(i).getPositionType() == 0) {//Fixed position
                                    updateGroupFixedPosition(groups.get(i));
                                } else{//Mobile position
                                    // The admin of a mobile group always reports itself as in
                                    // range.
                                    sendLocation(groups.get(i), true);
                                }
                            } else {
                                if (groups.get(i).getPositionType() == 0) {//Fixed position
                                    updateGroupFixedPosition(groups.get(i));
                                } else{//Mobile position
                                    // Asks the server for the admin's current position; the range
                                    // check runs later, inside the callback.
                                    updateGroupMobilePosition(groups.get(i));
                                }
                            }
                        } else {
                            if (lastCheckConnectivity) {
                                if (groups.get(i).getUserNotConnectivity()) {//TODO: Sound - you don't have internet conection
                                }
                            }
                        }
                        // Records the combined result so the next group or pass can tell whether
                        // connectivity changed.
                        lastCheckConnectivity = internetConect && gpsOn;
                    }
                }
            }
        }
    }

    private void updateGroupFixedPosition(GGroup group){
        // Groups without a stored point or action range are skipped and send nothing on this pass.
        if(group.getLatitudePosition() != null && group.getLongitudePosition() != null && group.getActionRange() != null) {
            updateGroup(group, LocationHelper.createLocation(group.getLatitudePosition(), group.getLongitudePosition()), group.getActionRange());
        }
    }

    private void updateGroupMobilePosition(final GGroup group){
        // Asynchronous: updateGroup runs only if the callback gets a complete location, and an
        // error sends nothing.
        ServiceGroupsManager.getAdminLocation(getApplicationContext(), group.getIdGGroup(), new CallbackGetAdminLocation() {
            @Override
            public void finish(ModelLocation location) {
                if(location != null && location.getLatitude() != null && location.getLongitude() != null && group.getActionRange() != null){
                    updateGroup(group, LocationHelper.createLocation(location.getLatitude(), location.getLongitude()), group.getActionRange());
                }
            }
            @Override
            public void error(String error) {
            }
        });
    }

    private void updateGroup(GGroup group, Location groupLocation, int actionRange){
        float distance = groupLocation.distanceTo(mLastLocation);
        Log.e(TAG, "Distance: " + distance);
        boolean isInRange;
        // The comparison is strict, so a distance equal to the range counts as in range. For
        // example, with range 100 m a distance of 150 m is out of range and 100 m is in range.
        if(actionRange < distance){
            if(lastIsInRange.containsKey(group.getIdGGroup())) {
                if(lastIsInRange.get(group.getIdGGroup())) {
                    if(group.getUserNotRange() != null) {
                        if (group.getUserNotRange()) {
                            //TODO: call notification out of range
                        }
                    }
                }
            }
            isInRange = false;
        }
        else{
            if(lastIsInRange.containsKey(group.getIdGGroup())) {
                if(!lastIsInRange.get(group.getIdGGroup())) {
                    if(group.getUserNotRange() != null) {
                        if (group.getUserNotRange()) {
                            //TODO: call notification in of range
                        }
                    }
                }
            }
            isInRange = true;
        }

        // Stored after the transition checks so the next pass compares against this result.
        lastIsInRange.put(group.getIdGGroup(), isInRange);

        sendLocation(group, isInRange);
    }

    private void sendLocation(final GGroup group, boolean isInRange){
        if(databaseHelper == null) {
            databaseHelper = new DatabaseHelper(this);
        }
        ServiceGroupsManager.sendLocation(getApplicationContext(), group.getIdGGroup(), isInRange, String.valueOf(mLastLocation.getLatitude()), String.valueOf(mLastLocation.getLongitude()),
                new CallbackSendLocation() {
                    @Override
                    public void error(String error) {
                        Log.e(TAG, error);
                    }
                    @Override
                    public void finish() {
                        Log.e(TAG, "Send location finish");
                    }
                    @Override
                    public void groupFinished() {
                        Log.e(TAG, "Group finished");

                        // The server reports that the group has ended, so the local copy is
                        // removed and later passes no longer find it in getGroups().
                        databaseHelper.deleteGroup(group);
                    }
                }
        );
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "-------------------------onDestroy-------------------------");

        destroyAll();

        super.onDestroy();
    }

    /**
     * Shared by onStartCommand and onDestroy, and safe to call when nothing has been set up yet;
     * afterwards no location updates or scheduled passes remain.
     */
    private void destroyAll(){

        if(mLocationManager != null){
            mLocationManager.onStop();
            mLocationManager = null;
        }
        if(mRunnable != null && mHandler != null){
            mHandler.removeCallbacks(mRunnable);
        }
        mRunnable = null;
        mHandler = null;
    }

    private void startForeground()
    {
        NotificationsManager.Companion.createNotificationChannel(getApplicationContext());
        Notification notification = new Notification();
        notification.setId(1);
        notification.setTitle(getApplicationContext().getString(R.string.app_name));
        notification.setMessage(getApplicationContext().getString(R.string.services_are_runing));
        notification.setSound(false);
        notification.setGroup("services");
        // Uses notification id 1, the same id used by the other services in this package.
        startForeground(notification.getId(), NotificationsManager.Companion.getNotification(getApplicationContext(), notification, null, null));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
