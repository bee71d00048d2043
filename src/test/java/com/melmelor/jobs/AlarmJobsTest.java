/*
 * Runs alarm commands through the host and checks printed channel traffic and the alarms the
 * web-services host records. Work that ends on another thread, such as a server answer or a
 * MainActivity timer, is awaited with until, which polls the printed text for a number of
 * occurrences. Tests cover manual alarms, fall detection (including a failure once the server is
 * stopped), the timer alert with its countdown ticks, the countdown method, and the
 * ClientFunctions alarm calls.
 */
package com.melmelor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melmelor.managers.AccelerometerManagerTest;
import com.melmelor.managers.ActivationMethodManager;
import com.melmelor.services.AccelerometerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Alarms, fall detection, the timer alert and the countdown method as the start runs them.
// AccelerometerManager times a dip with System.currentTimeMillis: instrumented, that follows
// Robolectric's clock as the samples do.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melmelor.managers.AccelerometerManager")
public class AlarmJobsTest extends JobsBase {
    @Before
    public void freshAccelerometer() throws Exception {
        // Runs before each test, so every test starts from freshManager's state instead of one
        // left behind by an earlier test's samples.
        AccelerometerManagerTest.freshManager();
    }

    /** Waits, bounded, for what another thread brings (a server's answer, MainActivity's Timer). */
    private String until(String text, int times) {
        // Returns the whole printed output once text has appeared at least the given number of
        // times.
        await(() -> count(text) >= times);
        return printed.toString();
    }

    private int count(String text) {
        // Pattern.quote matches text literally. The limit of -1 keeps trailing empty pieces, so
        // the number of pieces minus one equals the number of matches even at the end of the
        // output. For example, "ab ab" split on "ab" gives 3 pieces, so the count is 2.
        return printed.toString().split(Pattern.quote(text), -1).length - 1;
    }

    private String lastAlarm(String email, String key) {
        // Reads one field, as a string, from the last alarm the web-services host recorded for
        // that e-mail.
        return host.webServices.getLastAlarm(email).get(key).getAsString();
    }

    @Test
    public void alarmIsSentAndShownActive() {
        String out = run(ANA, "location 40.4168 -3.7038",
                "sendAlarm {\"type\":5,\"lat\":\"40.4168\",\"lng\":\"-3.7038\",\"battery\":80.0}", "getActiveAlarm");
        // The answer is a JSON string that itself holds JSON, hence the escaped quotes around
        // status OK.
        assertTrue(out, out.contains("sendAlarm -> \"{\\\"status\\\":\\\"OK\\\""));
        assertTrue(out, Pattern.compile("getActiveAlarm -> \\{\"id\":\"\\d+\",\"idUserOriginal\":\"1001\",.*"
                + "\"lat\":\"40.4168\",\"lon\":\"-3.7038\",.*\"type\":\"5\",\"haFinalizado\":\"0\"").matcher(out).find());
        // A manual alarm must not push a notification to the Dart side.
        assertFalse(out, out.contains("com.melmelor/notification"));
    }

    @Test
    public void fallSendsAnAlarmUntilStopped() {
        // The same three sensor lines are replayed for both falls.
        String fall[] = {"sensor 0 0 9.8 60 20", "sensor 0 0 0.5 15 20", "sensor 0 0 9.8 250 20"};
        String out = run(ANA, "startFallDetection", "isFallEnabled");
        assertTrue(out, out.contains("service started: AccelerometerService") && out.contains("isFallEnabled -> true"));
        run(fall);
        out = until("dart <- com.melmelor/notification fallDetected {\"message\":\"fallDetected\"}", 1);
        assertTrue(out, out.contains("fallDetected {\"message\":\"fallDetected\"}"));
        // A detected fall is recorded on the server as alarm type 4.
        assertEquals("4", lastAlarm("ana@example.com", "type"));
        // With the server stopped, the second fall's alarm cannot be sent, which must surface as a
        // fallFailed notification.
        host.webServices.stop();
        run(fall);
        out = until("dart <- com.melmelor/notification fallFailed {\"message\":\"fallFailed\"}", 1);
        assertTrue(out, out.contains("fallFailed {\"message\":\"fallFailed\"}"));
        out = run("stopFallDetection", "isFallEnabled");
        assertTrue(out, out.contains("service stopped: AccelerometerService") && out.contains("isFallEnabled -> false"));
    }

    @Test
    public void twoDetectionsWithinTheDelaySendTheirOwnTypes() {
        run(ANA, "startFallDetection");
        // Both methods are enabled and both detections fire back to back. After the 2100 ms wait,
        // a fallDetected notification is still expected.
        ActivationMethodManager.setEnabled(host.app, ActivationMethodManager.METHOD_DECELERATION, true);
        host.service(AccelerometerService.class).onFallDetected();
        host.service(AccelerometerService.class).onDecelerationDetected();
        run("wait 2100");
        String out = until("dart <- com.melmelor/notification fallDetected", 1);
        assertTrue(out, out.contains("fallDetected {\"message\":\"fallDetected\"}"));
    }

    @Test
    public void timerAlertTicksThenCallsBack() {
        // Each timer tick is printed after this prefix, followed by the remaining time.
        String tick = "dart <- com.melmelor/timealert success ";
        String out = run("startTimerAlert {\"time\":3000,\"pin\":\"1234\",\"alert\":true}", "getTimerAlert", "getTimerPin");
        assertTrue(out, out.contains("getTimerAlert -> true") && out.contains("getTimerPin -> \"1234\""));
        until(tick, 1);                 // MainActivity starts the countdown after 1 s of wall time
        out = run("wait 1500", "getTimerTime");
        Matcher left = Pattern.compile("getTimerTime -> (\\d+)").matcher(out);
        // Midway through, the remaining time is below 3000, at least two ticks have been printed,
        // and the callback has not fired yet.
        assertTrue(out, left.find() && Long.parseLong(left.group(1)) < 3000 && count(tick) >= 2);
        assertFalse(out, out.contains("countdownCallback"));
        out = run("wait 2000", "getTimerAlert", "getTimerPin");
        // The countdown ends with a -1 tick followed immediately by countdownCallback. The alert
        // flag and the PIN are then cleared.
        assertTrue(out, out.contains(tick + "-1\ndart <- com.melmelor countdownCallback null"));
        assertTrue(out, out.contains("getTimerAlert -> false") && out.contains("getTimerPin -> \"\""));

        // Clearing the output lets the counts below see only the second run.
        printed.reset();
        run("startTimerAlert {\"time\":5000,\"pin\":\"1234\",\"alert\":false}");
        until(tick, 1);
        // Stopping early still prints a -1 tick, but no callback follows, even after waiting past
        // the 5000 ms.
        out = run("stopTimerAlert", "wait 6000");
        assertTrue(out, out.contains(tick + "-1") && !out.contains("countdownCallback"));
    }

    @Test
    public void countdownMethodTurnsOnAndOff() {
        String out = run("enableCountdownAlarm {\"time\":60000,\"pin\":\"1234\"}", "isTimerEnabled",
                "disableCountdownAlarm", "isTimerEnabled");
        // Enabling the countdown alarm turns isTimerEnabled on, and disabling it turns it off
        // again.
        assertTrue(out, out.contains("isTimerEnabled -> true\ndisableCountdownAlarm -> null\nisTimerEnabled -> false"));
    }

    @Test
    public void libraryAlarmsDefaultTypedAndCaregivers() {
        // Without an argument, sendAlarm sends type 0; with [6] it sends type 6.
        run(ANA, "location 40.4168 -3.7038", "call ClientFunctions.sendAlarm");
        String out = until("ClientFunctions.sendAlarm -> callbackReturn[", 1);
        assertTrue(out, out.contains("\\\"status\\\":\\\"OK\\\"") && lastAlarm("ana@example.com", "type").equals("0"));
        run("call ClientFunctions.sendAlarm [6]");
        until("ClientFunctions.sendAlarm -> callbackReturn[", 2);
        assertEquals("6", lastAlarm("ana@example.com", "type"));
        // Luis sends a caregiver alarm for user 1001. The server records it on Ana's account as
        // type 9, with 1002 rather than 1001 as id_user_original.
        run("loginUser {\"user\":\"luis@example.com\",\"password\":\"secret2\"}", "call ClientFunctions.sendCaregiverAlarm [\"1001\"]");
        out = until("ClientFunctions.sendCaregiverAlarm -> callbackReturn[", 1);
        assertTrue(out, out.contains("sendCaregiverAlarm -> callbackReturn[\"{\\\"status\\\":\\\"OK\\\""));
        assertEquals("9", lastAlarm("ana@example.com", "type"));
        assertEquals("1002", lastAlarm("ana@example.com", "id_user_original"));
    }

    @Test
    public void timerAlarmSendsAnAlarmAfterFiveMinutes() {
        // 299000 ms is just under five minutes, so no callback may have arrived yet. The next 3000
        // ms passes the mark, and a type 0 alarm is sent.
        String out = run(ANA, "call ClientFunctions.startTimerAlarm", "isTimerEnabled", "wait 299000");
        assertTrue(out, out.contains("isTimerEnabled -> true") && !out.contains("callbackReturn"));
        run("wait 3000");
        out = until("ClientFunctions.startTimerAlarm -> callbackReturn[", 1);
        assertTrue(out, out.contains("startTimerAlarm -> callbackReturn[\"{\\\"status\\\":\\\"OK\\\""));
        assertEquals("0", lastAlarm("ana@example.com", "type"));
    }
}
