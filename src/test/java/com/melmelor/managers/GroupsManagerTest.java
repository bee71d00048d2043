/*
 * Checks GroupsManager's rules for when a group is active and when its start and stop alarms are
 * set. Before each test the default time zone is set so that local time is 12:00:30, keeping one-
 * and two-hour offsets within today; afterwards the original zone is restored. Groups are built
 * with state, timestamps and weekday flags, and alarms are read back from Robolectric's
 * AlarmManager shadow by the group id and action extras on their intents.
 */
package com.melmelor.managers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.melmelor.database.model.GGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GroupsManagerTest {
    /**
     * Durations in milliseconds.
     */
    private static final long MIN = 60000, HOUR = 60 * MIN, DAY = 24 * HOUR;
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private long now;
    private int today, yesterday;

    /** A zone where it is 12:00:30 now, so no case crosses midnight. */
    @Before
    public void noon() {
        now = System.currentTimeMillis();
        // now % DAY is the UTC time of day, so this offset moves local time to 12:00:30. For
        // example, at 09:00 UTC the offset is 3 h 00 m 30 s; it always fits in an int, being under
        // one day.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR + 30000 - now % DAY), "noon"));
        today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar.SUNDAY is 1, so the day before Sunday wraps to SATURDAY, which is 7.
        yesterday = today == Calendar.SUNDAY ? Calendar.SATURDAY : today - 1;
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    /** days: the weekdays (Calendar.SUNDAY..SATURDAY) it repeats on. */
    private static GGroup group(int id, Integer state, long ini, long end, int... days) {
        GGroup g = new GGroup();
        g.setIdGGroup(id);
        g.setState(state);
        g.setTimestampIni(ini);
        g.setTimestampEnd(end);
        // Indexed by the Calendar constants 1 to 7; index 0 is unused.
        boolean[] on = new boolean[8];
        for (int day : days) on[day] = true;
        g.setRepeatSunday(on[1]); g.setRepeatMonday(on[2]); g.setRepeatTuesday(on[3]); g.setRepeatWednesday(on[4]);
        g.setRepeatThursday(on[5]); g.setRepeatFriday(on[6]); g.setRepeatSaturday(on[7]);
        return g;
    }

    private boolean active(Integer state, long ini, long end, int... days) {
        return GroupsManager.isGroupActive(group(1, state, ini, end, days));
    }

    @Test
    public void groupIsActive() {
        // One-off: between its timestamps and more than 50 s before the end.
        assertTrue(active(0, now - HOUR, now + HOUR));
        assertFalse(active(1, now - HOUR, now + HOUR));
        assertFalse(active(null, now - HOUR, now + HOUR));
        // 70 s before the end is active, while 40 s before it is not.
        assertTrue(active(0, now - HOUR, now + 70000));
        assertFalse(active(0, now - HOUR, now + 40000));
        assertFalse(active(0, now + MIN, now + HOUR));
        assertFalse(active(0, now - 2 * HOUR, now - HOUR));
        // Repeating: time of day on a flagged day, the stored dates don't count; the bounds are strict.
        assertTrue(active(0, now - 30 * DAY - HOUR, now - 30 * DAY + HOUR, today));
        assertFalse(active(0, now - HOUR, now + HOUR, yesterday));
        // A start exactly at now is not active, because the bounds are strict.
        assertFalse(active(0, now, now + HOUR, today));
        assertFalse(active(0, now - 2 * HOUR, now - HOUR, today));
        assertFalse(active(1, now - HOUR, now + HOUR, today));
        // Overnight: a start later in the day than the end.
        assertTrue(active(0, now - HOUR, now - 2 * HOUR, today));
        // A window from 13:00 to 11:00 runs through the night and leaves noon out.
        assertFalse(active(0, now + HOUR, now - HOUR, today));
    }

    @Test
    public void nextAlarmsOfRepeatingAndOneOffGroups() {
        // Flags all seven weekdays.
        GroupsManager.timingGroup(app, group(1, 0, now - HOUR, now + HOUR, 1, 2, 3, 4, 5, 6, 7));
        GroupsManager.timingGroup(app, group(2, 0, now - HOUR, now + HOUR, yesterday));
        GroupsManager.timingGroup(app, group(3, 0, now - 2 * HOUR, now - HOUR));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Map<String, Long> at = new HashMap<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Alarms are keyed by "id/action", action 1 being start and 2 stop.
            at.put(intent.getIntExtra("extraGroupTimerIdGroup", 0) + "/" + intent.getIntExtra("extraGroupTimerAction", 0),
                    alarm.getTriggerAtMs());
        }
        // Every day: a start already passed today is tomorrow's, a stop still ahead is today's.
        assertEquals(now + 23 * HOUR, at.get("1/1"), 5000);
        assertEquals(now + HOUR, at.get("1/2"), 5000);
        // Only yesterday's weekday: six days on.
        assertEquals(now - HOUR + 6 * DAY, at.get("2/1"), 5000);
        assertEquals(now + HOUR + 6 * DAY, at.get("2/2"), 5000);
        // One-off: its own timestamps, even when past.
        assertEquals(now - 2 * HOUR, (long) at.get("3/1"));
        assertEquals(now - HOUR, (long) at.get("3/2"));
    }

    @Test
    public void nextAlarmKeepsItsTimeOfDayOverADaylightSavingChange() {
        // Clocks go forward tomorrow at 02:00; the group repeats on the day after tomorrow at 11:00.
        Calendar day = Calendar.getInstance();
        int month = day.get(Calendar.MONTH), date = day.get(Calendar.DAY_OF_MONTH);
        day.add(Calendar.DAY_OF_MONTH, 1);
        // Same raw offset, with daylight time starting tomorrow at 02:00 and ending on today's
        // date. The zero day-of-week makes both exact dates, and the one-hour default saving
        // applies.
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset(), "dst",
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, (int) (2 * HOUR), month, date, 0, 0));
        day.add(Calendar.DAY_OF_MONTH, 1);
        GroupsManager.timingGroup(app, group(1, 0, now - HOUR, now + HOUR, day.get(Calendar.DAY_OF_WEEK)));
        ScheduledAlarm start = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 11:00 local two days on comes one hour earlier in absolute time once clocks have moved
        // forward: now - 1 h + 2 days - 1 h.
        assertEquals(now - 2 * HOUR + 2 * DAY, start.getTriggerAtMs(), 5000);
    }
}
