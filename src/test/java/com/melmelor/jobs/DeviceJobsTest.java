/*
 * Tests smart control, askPermissions and SMSSender. Commands go in through host.line, and
 * host.pump is called while waiting for work that ends elsewhere. For smart control, host.relay
 * stands between master and slave: takeReport returns a report sent by this device, and hasSlave
 * says whether a slave is connected for master M1. SMS results are printed from SMSSender's worker
 * thread, so printedTimes polls for them. host.radioResult sets the outcome that later sends
 * report.
 */
package com.melmelor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telephony.SmsManager;

import com.melmelor.host.Host;
import com.melmelor.services.AlarmService;
import com.melmelor.services.SMSSender;
import com.melmelor.services.SocketService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Smart control, askPermissions and SMSSender, as the start runs them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends JobsBase {
    @Test
    public void smartControlObeysTheMasterUntilInactivityOrAnotherDevicesPush() throws Exception {
        // The %s is the slave device; this device only obeys the push when it names
        // Host.DEVICE_ID.
        String push = "push {\"type\":\"startsmartcontrol\",\"master\":\"M1\",\"slave\":\"%s\"}";
        host.line(String.format(push, Host.DEVICE_ID));
        host.line("location 40.41 -3.70");
        // The first report after the push is a "state" report with the alarm off.
        assertEquals("state", report(false).getString("type"));
        // The master's alarm command must start AlarmService and save the alarm state in
        // preferences; disabling it stops the service.
        host.line("master {\"type\":\"alarm\",\"enabled\":true}");
        report(true);
        assertTrue(host.isRunning(AlarmService.class));
        assertTrue(prefs().getBoolean("smartControlAlarmState", false));
        host.line("master {\"type\":\"alarm\",\"enabled\":false}");
        report(false);
        assertFalse(host.isRunning(AlarmService.class));
        // Five minutes (300000 ms) without master commands ends SocketService, and a state message
        // is printed to the slave beforehand.
        host.line("wait 300000");
        assertFalse(host.isRunning(SocketService.class));
        assertTrue(printed.toString(), printed.toString().contains("slave -> {\"type\":\"state\""));

        host.line(String.format(push, Host.DEVICE_ID));
        assertTrue(slaveConnected(true));
        // A push naming another device ends this device's service, and its relay connection must
        // close as well.
        host.line(String.format(push, "another-device"));
        assertFalse(host.isRunning(SocketService.class));
        assertFalse("the socket outlived its service", slaveConnected(false));
    }

    @Test
    public void askPermissionsAnswersWhatTheUserGranted() {
        // The first call finds every permission granted. After CAMERA is denied, the second call
        // asks for it and reports "Not Granted".
        host.line("call ClientFunctions.askPermissions");
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        host.line("call ClientFunctions.askPermissions");
        String out = printed.toString();
        assertTrue(out, out.contains("askPermissions -> callbackReturn[\"Granted\",true]"));
        assertTrue(out, out.contains("permissions asked: android.permission.CAMERA\n"));
        assertTrue(out, out.contains("askPermissions -> callbackReturn[\"Not Granted\",true]"));
    }

    @Test
    public void smsSenderTextsEachReceiver() throws Exception {
        sms("help", "600111222", "600333444");
        // Waiting for the second receiver is enough, because by then the first receiver's message
        // must already have been printed.
        printedTimes("sms to 600333444: help", 1);
        assertTrue(printed.toString().contains("sms to 600111222: help"));
    }

    @Test
    public void smsSenderSplitsLongTextsAndRetriesAfterARadioFailure() throws Exception {
        // 200 NUL chars replaced with 'x', longer than one SMS, so the text goes out in 2 parts.
        String text = new String(new char[200]).replace('\0', 'x');
        sms(text, "600111222");
        printedTimes("sms to 600111222 in 2 parts: " + text, 1);
        printedTimes("service stopped: SMSSender", 1);
        assertFalse(host.isRunning(SMSSender.class));

        // Radio off makes the send fail once. The retry then sends nothing at 29 s, sends at 30 s,
        // and does not resend in the following 31 s.
        host.radioResult = SmsManager.RESULT_ERROR_RADIO_OFF;
        sms("help", "600111222");
        printedTimes("sms to 600111222: help", 1);
        host.radioResult = android.app.Activity.RESULT_OK;
        host.line("wait 29000");
        assertTrue(host.isRunning(SMSSender.class));
        assertEquals(1, count("sms to 600111222: help"));
        host.line("wait 1000");
        printedTimes("sms to 600111222: help", 2);
        host.line("wait 31000");
        assertEquals(2, count("sms to 600111222: help"));
    }

    @Test
    public void smsSenderSendsQueuedRequestsAndRetriesAFailedOneOnce() throws Exception {
        // Two requests at once; then one failing for both receivers with another queued behind it.
        host.app.startService(new Intent(host.app, SMSSender.class)
                .putExtra(SMSSender.EXTRA_MESSAGE, "one").putExtra(SMSSender.EXTRA_RECEIVERS, new String[]{"600111222"}));
        sms("two", "600111222");
        printedTimes("sms to 600111222: two", 1);
        printedTimes("service stopped: SMSSender", 1);
        host.radioResult = SmsManager.RESULT_ERROR_RADIO_OFF;
        // "three" fails for both receivers while "four" is queued behind it. After 30 s, "four"
        // has gone out once, "three" has been retried once for each receiver, and the service has
        // stopped a second time.
        sms("three", "600111222", "600333444");
        printedTimes("sms to 600333444: three", 1);
        host.radioResult = android.app.Activity.RESULT_OK;
        sms("four", "600111222");
        host.line("wait 30000");
        printedTimes("sms to 600111222: four", 1);
        printedTimes("sms to 600333444: three", 2);
        printedTimes("service stopped: SMSSender", 2);
        assertEquals(2, count("sms to 600111222: three"));
    }

    /**
     * Starts SMSSender with the message and receivers as extras, then pumps the host once.
     */
    private void sms(String text, String... receivers) {
        host.app.startService(new Intent(host.app, SMSSender.class)
                .putExtra(SMSSender.EXTRA_MESSAGE, text).putExtra(SMSSender.EXTRA_RECEIVERS, receivers));
        host.pump();
    }

    /** Waits for the service's worker thread until text was printed times times. */
    private void printedTimes(String text, int times) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about 3 s, pumping the host between checks. It then
        // asserts the exact count, so extra sends fail the test too.
        for (int i = 0; i < 300 && count(text) < times; i++) {
            Thread.sleep(10);
            host.pump();
        }
        assertEquals(printed.toString(), times, count(text));
    }

    private int count(String text) {
        // The newline after text makes only whole printed lines match, so "help" is not counted
        // inside a longer line.
        return printed.toString().split(java.util.regex.Pattern.quote(text + "\n"), -1).length - 1;
    }

    /** Whether the slave is connected to the relay, waiting a while for it to be as expected. */
    private boolean slaveConnected(boolean expected) throws InterruptedException {
        // Waits up to about 3 s for the connection state to reach the expected value, then returns
        // whatever it is.
        for (int i = 0; i < 300 && host.relay.hasSlave("M1") != expected; i++) Thread.sleep(10);
        return host.relay.hasSlave("M1");
    }

    /** The first report of this device whose "alarm" is as given, waiting for the network. */
    private JSONObject report(boolean alarm) throws Exception {
        // Tries up to 500 times. Reports whose alarm value differs are dropped, and the assertion
        // error includes the printed output.
        for (int i = 0; i < 500; i++) {
            host.pump();
            String report = host.relay.takeReport(10);
            if (report != null && new JSONObject(report).getBoolean("alarm") == alarm) return new JSONObject(report);
        }
        throw new AssertionError("no report with alarm " + alarm + "\n" + printed);
    }
}
