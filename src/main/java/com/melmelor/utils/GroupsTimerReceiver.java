package com.melmelor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melmelor.database.model.GGroup;
import com.melmelor.managers.GroupsManager;

/**
 * Receives the group alarms that GroupsManager.timingGroup sets through {@link TimerManager}.
 * At a group's start it starts GroupsLocationService; at its stop it stops the service when no
 * group is active any more. A repeating group then gets its next start and stop alarms.
 */
public class GroupsTimerReceiver extends BroadcastReceiver {
    private static final String TAG = GroupsTimerReceiver.class.getSimpleName();
    public static final String EXTRA_ID_GROUP = "extraGroupTimerIdGroup";
    public static final String EXTRA_ACTION = "extraGroupTimerAction";

    @Override
    public void onReceive(Context context, Intent intent) {
        int idGroup = intent.getIntExtra(EXTRA_ID_GROUP, -1);
        int action = intent.getIntExtra(EXTRA_ACTION, -1);
        Log.e(TAG, "Group " + idGroup + " action " + action);

        // A group deleted since its alarms were set has nothing left to start.
        GGroup group = idGroup != -1 ? GroupsManager.getDatabaseHelper(context).getGroup(idGroup) : null;

        if (action == GroupsManager.STATE_START) {
            // At the start minute itself isGroupActive is still false (its bounds are strict);
            // the service reports for the group from the next minute on.
            if (group != null) {
                GroupsManager.startService(context);
            }
        } else if (action == GroupsManager.STATE_STOP) {
            if (!GroupsManager.existGroupActive(context)) {
                GroupsManager.stopService(context);
            }
        }

        if (group != null && GroupsManager.isGroupWithRepetitions(group)) {
            GroupsManager.timingGroup(context, group);
        }
    }
}
