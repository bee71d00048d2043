package com.melmelor.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Wake-up alarms that deliver an intent to {@link GroupsTimerReceiver} at a given time.
 */
public class TimerManager {
    private static final String TAG = TimerManager.class.getSimpleName();

    /**
     * An intent for {@link GroupsTimerReceiver}; the caller adds the extras.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, GroupsTimerReceiver.class);
    }

    /**
     * Sets an exact alarm at timestamp (epoch ms) that broadcasts intent. The id keys the alarm:
     * a new one with the same id replaces the old. A timestamp below zero (no next time) sets
     * nothing. Without the right to exact alarms it falls back to an inexact one.
     */
    public static void setAlarmTimestamp(Context context, long timestamp, int id, Intent intent) {
        if (timestamp < 0) {
            Log.e(TAG, "No alarm for id " + id + ": no time");
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
        }
    }
}
