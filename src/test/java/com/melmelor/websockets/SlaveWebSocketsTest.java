package com.melmelor.websockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melmelor.host.RelayStandIn;
import com.melmelor.services.AlarmService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Job 18: the slave reports through the relay, obeys the siren, and ends on inactivity. */
@RunWith(RobolectricTestRunner.class)
public class SlaveWebSocketsTest {
    private static final String MASTER = "master-1";

    @Test
    public void slaveReportsObeysSirenAndEndsOnInactivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        RelayStandIn relay = RelayStandIn.startOnLoopback();
        prefs.edit().putString(WebSockets.PREF_RELAY_URL, relay.getUrl()).commit();
        boolean[] inactive = {false};
        SlaveWebSockets slave = SlaveWebSockets.getInstance(app);
        try {
            slave.setMasterUuid(MASTER);
            slave.connect();
            slave.setOnInactivityListener(() -> inactive[0] = true);
            for (int i = 0; i < 500 && !relay.hasSlave(MASTER); i++) Thread.sleep(10);

            JSONObject state = command(relay, "{\"type\":\"getState\"}", false);
            assertEquals("state", state.getString("type"));
            assertTrue(state.has("battery") && state.has("signal") && state.has("wifis"));

            command(relay, "{\"type\":\"alarm\",\"enabled\":true}", true);
            assertTrue(prefs.getBoolean("smartControlAlarmState", false));
            assertEquals(AlarmService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());

            command(relay, "{\"type\":\"alarm\",\"enabled\":false}", false);
            assertFalse(prefs.getBoolean("smartControlAlarmState", true));
            assertEquals(AlarmService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WebSockets.INACTIVITY_TIMEOUT_MS - 1));
            assertFalse(inactive[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertTrue(inactive[0]);
            assertFalse(slave.isConnected());
        } finally {
            slave.disconnect();
            relay.stop(1000);
        }
    }

    /** Sends a master command and answers the first report whose "alarm" is as expected. */
    private static JSONObject command(RelayStandIn relay, String json, boolean alarm) throws Exception {
        assertEquals(1, relay.sendFromMaster(MASTER, json));
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String report = relay.takeReport(10);
            if (report != null && new JSONObject(report).getBoolean("alarm") == alarm) {
                return new JSONObject(report);
            }
        }
        throw new AssertionError("no report after " + json);
    }
}
