/*
 * Runs the app's group features end to end through a Host that takes text command lines and prints
 * what happens into a buffer. Its web services are seeded from a JSON file, and the tests cover
 * position reports with range checks, alarms that start and stop the location service, push
 * handling and application calls. Each test seeds data, starts the host signed in as ana, sends
 * lines, then polls with await until the asynchronous answers show up in the host's web services
 * or in the local database. The whole printed log serves as the failure message, so a failing
 * assertion shows everything the app printed.
 */
package com.melmelor.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melmelor.database.DatabaseHelper;
import com.melmelor.host.Host;
import com.melmelor.managers.GroupsManager;
import com.melmelor.managers.WSRequestManager;
import com.melmelor.services.ServiceConstants;
import com.melmelor.services.GroupsLocationService;
import com.melmelor.services.fcm.models.GroupsPush;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    /**
     * One hour in milliseconds, used to place group windows around the current time.
     */
    private static final long HOUR = 3600000;
    /**
     * Everything the host prints accumulates here; tests search it for expected lines.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Host host;

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    /** The sample data with group 2 (mobile, admin ana) running now, once. */
    private static JsonObject seedWithMobileGroupNow(long now) throws Exception {
        // The path is relative to the working directory, and the group taken is the second element
        // of the "groups" array.
        JsonObject seed = JsonParser.parseString(Files.readString(Paths.get("stubs/sample-data.json"))).getAsJsonObject();
        JsonObject mobile = seed.getAsJsonArray("groups").get(1).getAsJsonObject();
        // A window from one hour before to one hour after now, so now lies inside it.
        mobile.addProperty("timestampIni", now - HOUR);
        mobile.addProperty("timestampEnd", now + HOUR);
        // The five weekday repeat flags are cleared so that, for those days, the group's own
        // timestamps decide when it runs.
        for (String day : new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday"}) mobile.addProperty("repeat" + day, false);
        return seed;
    }

    private void start(JsonObject seed) throws Exception {
        // Host.start takes a file path, so the edited seed is written to a temporary file first.
        Path file = Files.createTempFile("groups", ".json");
        Files.writeString(file, seed.toString());
        start(file.toString());
    }

    private void start(String seed) throws Exception {
        // The PrintStream flushes automatically, so printed holds each output line as soon as it
        // is written.
        host = new Host(new PrintStream(printed, true)).start(seed);
        host.realTime = false;
        // Every test in this class begins signed in as ana, the admin of the mobile group.
        host.line("loginUser {\"user\":\"ana@example.com\",\"password\":\"secret1\"}");
    }

    /** Lets the answers of the web services arrive (no clock time passes for the app). */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 10 s of wall-clock time, pumping the host every 5 ms, and stops as
        // soon as done holds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            host.pump();
            Thread.sleep(5);
        }
        // Checks done once more so that a timeout fails with the whole output log as its message.
        assertTrue(printed.toString(), done.getAsBoolean());
    }

    /**
     * A new helper on each call, so every read sees the app's current database.
     */
    private DatabaseHelper db() { return new DatabaseHelper(host.app); }

    /**
     * The position ana last reported for the group to the host's web services, or null if she has
     * reported none.
     */
    private JsonObject position(int idGroup) { return host.webServices.getPosition(idGroup, "ana@example.com"); }

    /** Android delivers the group's alarm for this action (1 start, 2 stop), due or not. */
    private void fireAlarm(int idGroup, int action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Matches the saved intent's extras; a missing extra reads as 0.
            if (intent.getIntExtra("extraGroupTimerIdGroup", 0) == idGroup && intent.getIntExtra("extraGroupTimerAction", 0) == action) {
                // Only the first matching alarm is fired, and pumping afterwards lets the app
                // handle it before the caller asserts.
                alarms.fireAlarm(alarm);
                host.pump();
                return;
            }
        }
        // Reached only when no scheduled alarm carries this group and action.
        fail("no alarm " + idGroup + "/" + action);
    }

    @Test
    public void groupsReportPositionsAndAlarmsStartAndStopTheService() throws Exception {
        // Group 2 (mobile, admin ana) runs now; group 4 (fixed) starts in two hours.
        long now = System.currentTimeMillis();
        JsonObject seed = seedWithMobileGroupNow(now);
        JsonArray groups = seed.getAsJsonArray("groups");
        // Group 4 is a deep copy of the first group with a new id, so editing it leaves the
        // original untouched.
        JsonObject later = groups.get(0).getAsJsonObject().deepCopy();
        later.addProperty("idGGroup", 4);
        // A window two to three hours ahead means group 4 is not active now but still gets a start
        // alarm.
        later.addProperty("timestampIni", now + 2 * HOUR);
        later.addProperty("timestampEnd", now + 3 * HOUR);
        groups.add(later);
        start(seed);

        // A fix exactly on the edge of group 1's 300 m range counts as in range.
        double lo = -3.7038, hi = -3.69;
        float[] d = new float[1];
        for (int i = 0; i < 200; i++) {
            Location.distanceBetween(40.4168, -3.7038, 40.4168, (lo + hi) / 2, d);
            if (d[0] < 300f) lo = (lo + hi) / 2; else hi = (lo + hi) / 2;
        }
        Location.distanceBetween(40.4168, -3.7038, 40.4168, hi, d);
        // Confirms that hi is exactly 300 m away, so the fix sent next lies on the edge of the
        // range.
        assertEquals(300f, d[0], 0f);

        host.line("downloadGroups");
        assertTrue(printed.toString(), printed.toString().contains("service started: GroupsLocationService"));
        host.line("location 40.4168 " + hi);
        // Lets 15 s of app time pass so the service sends its reports before the test polls for
        // them.
        host.line("wait 15000");
        await(() -> position(1) != null && position(2) != null);
        assertTrue(position(1).get("userInRange").getAsBoolean());
        assertTrue(position(2).get("userInRange").getAsBoolean());
        // Group 4 is not active yet, so nothing was reported for it.
        assertNull(position(4));

        // A fix about 3.7 km north of group 1's centre: out of its range, while the mobile group
        // still records the new latitude.
        host.line("location 40.45 -3.70");
        host.line("wait 15000");
        await(() -> !position(1).get("userInRange").getAsBoolean() && position(2).get("latitude").getAsDouble() == 40.45);

        // The server finishes groups 1 and 2: the next reports delete them; the service runs on.
        host.webServices.finishGroup(1); host.webServices.finishGroup(2);
        host.line("wait 15000");
        // The local copies disappear only after the app's next reports reach the server that
        // finished the groups.
        await(() -> db().getGroup(1) == null && db().getGroup(2) == null);
        assertTrue(host.isRunning(GroupsLocationService.class));

        // Group 2's stop alarm stops it (no group is active), group 4's start alarm starts it again.
        fireAlarm(2, GroupsManager.STATE_STOP);
        // The service stops once the stop alarm fires, because group 4 is not due yet and groups 1
        // and 2 are gone.
        assertFalse(host.isRunning(GroupsLocationService.class));
        fireAlarm(4, GroupsManager.STATE_START);
        assertTrue(host.isRunning(GroupsLocationService.class));
    }

    @Test
    public void memberOfAMobileGroupWithoutRangeSendsNothing() throws Exception {
        JsonObject seed = seedWithMobileGroupNow(System.currentTimeMillis());
        // Without actionRange the member has no range to check the admin's position against.
        seed.getAsJsonArray("groups").get(1).getAsJsonObject().remove("actionRange");
        start(seed);
        // Ana, the admin, reports her position; Luis, a member, then gets it with no range to check.
        host.line("downloadGroups");
        host.line("location 40.4168 -3.7038");
        host.line("wait 15000");
        // Ana's report has to arrive first so there is an admin location for the member to fetch.
        await(() -> position(2) != null);
        host.line("loginUser {\"user\":\"luis@example.com\",\"password\":\"secret2\"}");
        boolean[] answered = {false};
        // Records when the admin-location request completes, so the test knows Luis received Ana's
        // position before it checks that he sent nothing back.
        WSRequestManager.getInstance(host.app).getRequestQueue().addRequestFinishedListener(
                request -> answered[0] |= request.getUrl().endsWith(ServiceConstants.URL.GET_ADMIN_LOCATION));
        host.line("downloadGroups");
        await(() -> answered[0]);
        // No position stored for Luis in group 2 confirms that a member with no range reports
        // nothing.
        assertNull(host.webServices.getPosition(2, "luis@example.com"));
    }

    @Test
    public void groupPushPostsNoticeAndBroadcastsIt() throws Exception {
        start("stubs/sample-data.json");
        host.line("downloadGroups");
        // Delivers a push message of type usergroupalarm for group 1, naming Luis as the sender.
        host.line("push {\"type\":\"usergroupalarm\",\"idGroup\":\"1\",\"idUser\":\"luis@example.com\"}");
        assertTrue(printed.toString().contains("notification: Group alarm | luis@example.com has sent an alarm in group Morning walk"));
        // Picks the first broadcast with the groups action; get() throws if the push broadcast
        // none.
        Intent broadcast = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "groups.intent.filter".equals(i.getAction())).findFirst().get();
        GroupsPush push = (GroupsPush) broadcast.getSerializableExtra("extraPushGroupModel");
        assertEquals("usergroupalarm/1", push.getType() + "/" + push.getIdGroup());
        assertEquals("Group alarm", push.getTitle());
    }

    @Test
    public void pushActionsDeleteDownloadGroupsAndContracts() throws Exception {
        start("stubs/sample-data.json");
        host.line("downloadGroups");
        // The groupends push is handled at once: the group is deleted and a notice printed with no
        // await.
        host.line("push {\"type\":\"groupends\",\"idGroup\":\"1\"}");
        assertNull(db().getGroup(1));
        assertTrue(printed.toString(), printed.toString().contains("notification: Group ended | Group Morning walk has ended"));
        // The groupaccepted push downloads the groups again asynchronously, so the test polls for
        // group 1.
        host.line("push {\"type\":\"groupaccepted\",\"idGroup\":\"1\"}");
        await(() -> db().getGroup(1) != null);
        // Contracts have not been downloaded in this test yet, so the table starts empty.
        assertTrue(db().getContracts().isEmpty());
        host.line("push {\"type\":\"updatecontracts\"}");
        // The seed data holds two contracts, which the updatecontracts push downloads.
        await(() -> db().getContracts().size() == 2);
    }

    @Test
    public void applicationCalls() throws Exception {
        start("stubs/sample-data.json");
        host.line("call MelmeLorApplication.downloadContracts");
        host.line("call MelmeLorApplication.downloadSmsSos");
        host.line("call MelmeLorApplication.downloadGroups");
        // Waits for all three downloads: two contracts, two groups and two SMS_SOS rows.
        await(() -> db().getContracts().size() == 2 && db().getGroups().size() == 2
                && DatabaseUtils.queryNumEntries(host.app.openOrCreateDatabase(DatabaseHelper.DATABASE_NAME, 0, null), "SMS_SOS") == 2);
        // The length of the output so far marks where the answers to the following calls begin.
        String out = printed.toString();
        // No fix: the saved state (none yet); in the sea no country is known: the saved state again;
        // in France the contract has expired.
        for (String line : new String[]{"userHaveContractValid", "#location 40.4168 -3.7038", "getLastKnownLocation",
                "userHaveContractValid", "#location 30.0 -40.0", "userHaveContractValid", "#location 48.8566 2.3522",
                "userHaveContractValid", "getDefaultTracker"}) {
            // A line starting with '#' is sent as a raw host command once the '#' is removed; any
            // other line becomes a call on MelmeLorApplication.
            host.line(line.startsWith("#") ? line.substring(1) : "call MelmeLorApplication." + line);
        }
        // Keeps only the new output and strips provider fields and the class prefix, so the
        // expected text stays short.
        out = printed.toString().substring(out.length()).replaceAll(",\"provider\":\"\\w+\"|MelmeLorApplication\\.", "");
        // startsWith is used because the getDefaultTracker answer continues past the part being
        // checked.
        assertTrue(out, out.startsWith(String.join("\n", "userHaveContractValid -> false",
                "getLastKnownLocation -> {\"latitude\":40.4168,\"longitude\":-3.7038}", "userHaveContractValid -> true",
                "userHaveContractValid -> true", "userHaveContractValid -> false", "getDefaultTracker -> {\"configResId\":")));
    }
}
