/*
 * Feeds GroupsTimerReceiver alarm intents for group 7 and checks the services and alarms
 * Robolectric records. Each test stores one group through the database helper, with a start and an
 * end placed around the moment the test object was made, and then delivers a start or a stop
 * action.
 */
package com.melmelor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.melmelor.database.model.GGroup;
import com.melmelor.managers.GroupsManager;
import com.melmelor.services.GroupsLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GroupsTimerTest {
    private static final long HOUR = 3600000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Read once per test instance, so both groups stored in a test are placed relative to the same
     * moment.
     */
    private final long now = System.currentTimeMillis();

    private Intent alarm(int action) {
        Intent intent = TimerManager.getIntent(app);
        intent.putExtra("extraGroupTimerIdGroup", 7);
        intent.putExtra("extraGroupTimerAction", action);
        return intent;
    }

    /**
     * deleteAndInsertListGroups replaces what is stored, so a second call leaves only the new
     * group, which the stop test relies on.
     */
    private void storeGroup(long ini, long end, boolean everyDay) {
        GGroup group = new GGroup();
        group.setIdGGroup(7);
        group.setState(0);
        group.setTimestampIni(ini);
        group.setTimestampEnd(end);
        group.setRepeatMonday(everyDay); group.setRepeatTuesday(everyDay); group.setRepeatWednesday(everyDay);
        group.setRepeatThursday(everyDay); group.setRepeatFriday(everyDay); group.setRepeatSaturday(everyDay);
        group.setRepeatSunday(everyDay);
        GroupsManager.getDatabaseHelper(app).deleteAndInsertListGroups(new ArrayList<>(Collections.singletonList(group)));
    }

    @Test
    public void startStartsServiceAndRepeatingGroupGetsNextAlarms() {
        storeGroup(now - HOUR, now + HOUR, true);
        new GroupsTimerReceiver().onReceive(app, alarm(GroupsManager.STATE_START));
        assertEquals(GroupsLocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A group that repeats every day leaves two scheduled alarms after a start.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void stopStopsServiceOnlyWhenNoGroupIsActive() {
        storeGroup(now - HOUR, now + HOUR, false);
        new GroupsTimerReceiver().onReceive(app, alarm(GroupsManager.STATE_STOP));
        // The group's window spans now, so the stop action leaves the service running.
        assertNull(shadowOf(app).getNextStoppedService());

        // The only group now ended an hour ago, so no group is active and the service is stopped.
        storeGroup(now - 2 * HOUR, now - HOUR, false);
        new GroupsTimerReceiver().onReceive(app, alarm(GroupsManager.STATE_STOP));
        assertEquals(GroupsLocationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
