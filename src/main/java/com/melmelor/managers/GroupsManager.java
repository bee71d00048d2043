/*
 * Decides whether a stored group is active right now and schedules the alarms that mark its start
 * and end. A group either repeats on chosen weekdays between two clock times, or runs once between
 * two absolute timestamps. isGroupActive, timingGroup and getNextTimestamp each branch on
 * isGroupWithRepetitions to choose between these two cases. reinitializeAll reads every group
 * through the shared DatabaseHelper and schedules two alarms per group through TimerManager. It
 * then starts the foreground location service if any group is active at that moment. STATE_START
 * and STATE_STOP serve three purposes: the alarm action extra, the last digit of the alarm id and
 * the in-interval result of checkHours.
 */
package com.melmelor.managers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melmelor.database.DatabaseHelper;
import com.melmelor.database.model.GGroup;
import com.melmelor.services.GroupsLocationService;
import com.melmelor.utils.DateParserManager;
import com.melmelor.utils.TimerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GroupsManager {

    private static final String TAG = GroupsManager.class.getSimpleName();
    /**
     * Created lazily by getDatabaseHelper and kept as a static for the life of the process; only
     * the context of the first call is used to build it.
     */
    private static DatabaseHelper databaseHelper = null;

    // To intent timing
    public static final int ID_TIMER_OFFEST = 50;
    /**
     * Seconds before timestampEnd within which a one-off group already counts as inactive;
     * isGroupActive compares it against a difference in whole seconds.
     */
    private static final long OFFSET_TIME_END = 50;

    /**
     * Action code of the start alarm and the inside-the-interval result of checkHours; it is also
     * the last digit of the start alarm id.
     */
    public static final int STATE_START = 1;
    public static final int STATE_STOP = 2;

    /* =============================== */
    /* =========== Database ========== */
    /* =============================== */

    public static DatabaseHelper getDatabaseHelper(Context context) {

        if (databaseHelper == null)
            databaseHelper = new DatabaseHelper(context);
        return databaseHelper;
    }

    /* =============================== */
    /* ===== Reinitialize groups ===== */
    /* =============================== */

    public static void reinitializeAll(Context context) {
        // A null list from the database is treated as empty by the loop condition, so no alarms
        // are set and the service check below finds nothing active.
        ArrayList<GGroup> groups = getDatabaseHelper(context).getGroups();
        for (int i = 0; groups != null && i < groups.size(); i++) {
            timingGroup(context, groups.get(i));
        }

        // Turn on service
        if (GroupsManager.existGroupActive(context)) {
            startService(context);
        }
    }

    /* ==================================== */
    /* ========== Group Active ? ========== */
    /* ==================================== */

    public static boolean existGroupActive(Context context) {
        // Reads the groups afresh on each call and stops at the first active one; a null list
        // gives false.
        ArrayList<GGroup> groups = getDatabaseHelper(context).getGroups();
        for (int i = 0; groups != null && i < groups.size(); i++) {
            if (isGroupActive(groups.get(i)))
                return true;
        }
        return false;
    }

    /**
     * A group is a candidate only when its state is exactly 0; a null or any other state gives
     * false. A repeating group is active when today is one of its weekdays and the clock time is
     * strictly inside the daily interval. A one-off group is judged by its absolute timestamps
     * instead.
     */
    public static boolean isGroupActive(GGroup group) {
        if (group != null && group.getState() != null && group.getState() == 0) {
            if (isGroupWithRepetitions(group)) {
                // Only today's weekday is tested, so for an overnight interval the hours after
                // midnight count only if the new day is also a repeat day.
                Calendar now = Calendar.getInstance();
                int day = now.get(Calendar.DAY_OF_WEEK);
                if (day == Calendar.MONDAY && group.getRepeatMonday() != null && group.getRepeatMonday()) {
                    return hourInInterval(group);
                } else if (day == Calendar.TUESDAY && group.getRepeatTuesday() != null && group.getRepeatTuesday()) {
                    return hourInInterval(group);
                } else if (day == Calendar.WEDNESDAY && group.getRepeatWednesday() != null && group.getRepeatWednesday()) {
                    return hourInInterval(group);
                } else if (day == Calendar.THURSDAY && group.getRepeatThursday() != null && group.getRepeatThursday()) {
                    return hourInInterval(group);
                } else if (day == Calendar.FRIDAY && group.getRepeatFriday() != null && group.getRepeatFriday()) {
                    return hourInInterval(group);
                } else if (day == Calendar.SATURDAY && group.getRepeatSaturday() != null && group.getRepeatSaturday()) {
                    return hourInInterval(group);
                } else if (day == Calendar.SUNDAY && group.getRepeatSunday() != null && group.getRepeatSunday()) {
                    return hourInInterval(group);
                } else {
                    return false;
                }
            } else {
                Calendar now = Calendar.getInstance();
                long currenTime = now.getTimeInMillis();
                // Whole seconds between now and the end. Example: end 10:00:00 and now 09:59:30
                // give 30, which is not above 50, so the group is already inactive in roughly its
                // last 50 seconds.
                long diff = Math.abs((currenTime / 1000L) - (group.getTimestampEnd() / 1000L));
                if (currenTime > group.getTimestampIni() && currenTime < group.getTimestampEnd() &&
                        diff > GroupsManager.OFFSET_TIME_END)
                    return true;
            }
        }
        return false;
    }

    /**
     * True when at least one weekday flag is true; null flags count as false, and the order of the
     * tests does not matter because the first true flag returns.
     */
    public static boolean isGroupWithRepetitions(GGroup group) {
        if (group != null) {
            if (group.getRepeatMonday() != null && group.getRepeatMonday())
                return true;
            if (group.getRepeatThursday() != null && group.getRepeatThursday())
                return true;
            if (group.getRepeatWednesday() != null && group.getRepeatWednesday())
                return true;
            if (group.getRepeatTuesday() != null && group.getRepeatTuesday())
                return true;
            if (group.getRepeatFriday() != null && group.getRepeatFriday())
                return true;
            if (group.getRepeatSaturday() != null && group.getRepeatSaturday())
                return true;
            if (group.getRepeatSunday() != null && group.getRepeatSunday())
                return true;
        }
        return false;
    }

    private static boolean hourInInterval(GGroup group) {

        // Only result 1 (STATE_START) counts; the before, after and no-group results all mean
        // outside the interval.
        return checkHours(group) == STATE_START;
    }


    // 1: inside the interval, 0: before it, 2: after it, -1: no group. An interval whose start is
    // later than its end runs overnight: inside from the start to midnight and from midnight to the end.
    private static int checkHours(GGroup group) {

        if (group != null) {
            Calendar now = Calendar.getInstance();
            // Each of the three times is reduced to its hour and minute of day, so the dates
            // inside timestampIni and timestampEnd play no part and seconds are dropped.
            long timeInMillisNow = DateParserManager.getTimestamp(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
            now.setTime(new Date(group.getTimestampIni()));
            long timeInMillisStart = DateParserManager.getTimestamp(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
            now.setTime(new Date(group.getTimestampEnd()));
            long timeInMillisEnd = DateParserManager.getTimestamp(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
            // Comparisons are strict: a current minute equal to the start or the end is never
            // inside, and hourInInterval treats it as inactive.
            if (timeInMillisNow > timeInMillisStart && timeInMillisNow < timeInMillisEnd) {
                return STATE_START;
            } else if (timeInMillisStart > timeInMillisEnd && (timeInMillisNow > timeInMillisStart || timeInMillisNow < timeInMillisEnd)) {
                return STATE_START;
            } else if (timeInMillisNow < timeInMillisStart) {
                return 0;
            } else if (timeInMillisNow > timeInMillisEnd) {
                return STATE_STOP;
            }
        }
        return -1;
    }

    /* ================================= */
    /* ============ Service ============ */
    /* ================================= */

    public static void startService(Context context) {
        Log.e(TAG, "Start Service");
        Intent serviceIntent = new Intent(context, GroupsLocationService.class);
        // startForegroundService is available from Android 8.0 on and obliges the started service
        // to call startForeground soon after it starts.
        context.startForegroundService(serviceIntent);
    }

    public static void stopService(Context context) {
        Log.e(TAG, "Stop Service");
        Intent serviceIntent = new Intent(context, GroupsLocationService.class);
        context.stopService(serviceIntent);
    }

    /* ================================= */
    /* ======== Timing backgound ======= */
    /* ================================= */


    public static void timingGroup(Context context, GGroup group) {
        // Groups without an id are skipped, since the id keys both the intent extras and the alarm
        // ids.
        if (group != null && group.getIdGGroup() != null) {
            long start;
            long end;
            if (isGroupWithRepetitions(group)) {
                // Both alarms of a repeating group go to the next future occurrence on a repeat
                // day, each computed on its own. The stop alarm may therefore land on a different
                // day than the start alarm, for example when now lies between today's start and
                // end.
                start = getNextTimestamp(group, STATE_START);
                end = getNextTimestamp(group, STATE_STOP);
            } else {
                start = group.getTimestampIni();
                end = group.getTimestampEnd();
            }

            Intent alarmIntentStart = TimerManager.getIntent(context);
            alarmIntentStart.putExtra("extraGroupTimerIdGroup", group.getIdGGroup());
            alarmIntentStart.putExtra("extraGroupTimerAction", STATE_START);
            // generateId gives the start and stop alarms of one group different ids; calling
            // timingGroup again for the same group reuses the same two ids.
            TimerManager.setAlarmTimestamp(context, start,
                    generateId(group.getIdGGroup(), STATE_START),
                    alarmIntentStart);

            Intent alarmIntentEnd = TimerManager.getIntent(context);
            alarmIntentEnd.putExtra("extraGroupTimerIdGroup", group.getIdGGroup());
            alarmIntentEnd.putExtra("extraGroupTimerAction", STATE_STOP);
            TimerManager.setAlarmTimestamp(context, end,
                    generateId(group.getIdGGroup(), STATE_STOP),
                    alarmIntentEnd);
        }
    }


    /**
     * Returns the next moment after now, on a day whose repeat flag is set, at the hour and minute
     * of timestampIni (STATE_START) or timestampEnd (STATE_STOP). It returns -1 when the group
     * does not repeat or no such day is found within the loop.
     */
    private static long getNextTimestamp(GGroup group, int action) {
        if (group != null && isGroupWithRepetitions(group)) {

            // To calculate next alarm
            Calendar time = Calendar.getInstance();
            long nowTimestamp = time.getTimeInMillis();
            if (action == STATE_START) {
                time.setTimeInMillis(group.getTimestampIni());
            } else if (action == STATE_STOP) {
                time.setTimeInMillis(group.getTimestampEnd());
            }

            Calendar newTime = Calendar.getInstance();
            // Starts from now and replaces only hour and minute, so seconds and milliseconds are
            // those of the current moment.
            newTime.setTimeInMillis(nowTimestamp);
            newTime.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
            newTime.set(Calendar.MINUTE, time.get(Calendar.MINUTE));

            boolean isTaggetTimeForward = false;
            int cancel = 0; // only one week
            // Each pass moves at most one day forward, so 8 passes cover a full week. Example:
            // Monday only at 08:00, now Monday 09:00. Pass 1 moves past today, passes 2 to 7 step
            // from Tuesday to the next Monday, and pass 8 accepts that Monday at 08:00.
            while (!isTaggetTimeForward && cancel < 8) {
                if (newTime.getTimeInMillis() <= nowTimestamp) {
                    newTime.add(Calendar.DAY_OF_MONTH, 1);
                } else {
                    int day = newTime.get(Calendar.DAY_OF_WEEK);
                    if ((day == Calendar.MONDAY && group.getRepeatMonday() != null && group.getRepeatMonday()) ||
                            (day == Calendar.TUESDAY && group.getRepeatTuesday() != null && group.getRepeatTuesday()) ||
                            (day == Calendar.WEDNESDAY && group.getRepeatWednesday() != null && group.getRepeatWednesday()) ||
                            (day == Calendar.THURSDAY && group.getRepeatThursday() != null && group.getRepeatThursday()) ||
                            (day == Calendar.FRIDAY && group.getRepeatFriday() != null && group.getRepeatFriday()) ||
                            (day == Calendar.SATURDAY && group.getRepeatSaturday() != null && group.getRepeatSaturday()) ||
                            (day == Calendar.SUNDAY && group.getRepeatSunday() != null && group.getRepeatSunday())) {
                        isTaggetTimeForward = true;
                    } else {
                        newTime.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
                cancel++;
            }

            if (isTaggetTimeForward) {
                return newTime.getTimeInMillis();
            }
        }
        return -1;
    }

    private static int generateId(int idGroup, int action) {
        // Example: group 3 gives (3 + 50) * 10 + 1 = 531 for start and 532 for stop; the action
        // only fills the last digit, so start and stop ids of one group differ.
        return ((idGroup + ID_TIMER_OFFEST) * 10) + action;
    }
}
