/*
 * Tests the Bluetooth button served by IBeaconService, the beacon pairing dialog, and
 * setBluetooth, all driven through the host. Before each test, ClientFunctions.callbackBluetooth
 * is replaced with a counter of button presses, and it is cleared afterward because it is static
 * and would otherwise reach other tests. A paired beacon is inserted straight through the database
 * helper, and the BEACON line feeds a scan result for that beacon.
 */
package com.melmelor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.melmelor.bridge.ClientFunctions;
import com.melmelor.database.model.UserBeacons;
import com.melmelor.services.IBeaconService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The Bluetooth button, beacon pairing and setBluetooth as the start runs them.
@RunWith(RobolectricTestRunner.class)
public class BeaconJobsTest extends JobsBase {
    /**
     * The stored beacon id. It must match what the BEACON advertisement below is mapped to, and
     * its part after the comma is the same address that line carries.
     */
    static final String ID = "E2C56DB5DFFB48D2B060D0F5A71096E0,AA:BB:CC:DD:EE:01";
    static final String BEACON = "beacon 0201061AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E000010002C5 AA:BB:CC:DD:EE:01";
    /**
     * Button presses seen by the callback, counted per test instance.
     */
    private int presses;

    @Before
    public void countPresses() {
        ClientFunctions.callbackBluetooth = () -> presses++;
    }

    @After
    public void forgetPresses() {
        ClientFunctions.callbackBluetooth = null;
    }

    @Test
    public void bluetoothButtonCallsBackOncePer20Seconds() {
        run(ANA);
        UserBeacons beacon = new UserBeacons();
        beacon.setBeaconID(ID);
        beacon.setBeaconName("IBEACON_" + ID);
        ClientFunctions.getDatabaseHelper(host.app).insertBeacon(beacon);
        // The service starts with a delay: it is not running 2900 ms after the start, but it is
        // after 3100 ms.
        run("startBluetoothService", "wait 2900");
        assertFalse(host.isRunning(IBeaconService.class));
        String out = run("wait 200", "isBluetoothButtonEnabled", "listBeacons");
        assertTrue(out, host.isRunning(IBeaconService.class) && out.contains("isBluetoothButtonEnabled -> true"));
        assertTrue(out, out.contains("\"deviceId\":\"" + ID + "\""));
        // A press while the first scan of the service is under way, once it is stopped: nothing.
        run("wait 5000", "stopBluetoothService", BEACON);
        assertEquals(0, presses);
        // The first press after a restart calls back. One 10 s later is ignored. One 21 s after
        // the first calls back again, which is the once-per-20-seconds rule.
        run("startBluetoothService", "wait 3100", BEACON);
        assertEquals(1, presses);
        run("wait 10000", BEACON);
        assertEquals(1, presses);
        out = run("wait 11000", BEACON, "stopBluetoothService", "isBluetoothButtonEnabled");
        assertEquals(2, presses);
        // endsWith requires the disabled state to be the very last line printed.
        assertTrue(out, !host.isRunning(IBeaconService.class) && out.endsWith("isBluetoothButtonEnabled -> false\n"));
    }

    @Test
    public void serviceEndsItsScanAndLoopAndBearsBluetoothOff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        run(ANA);
        UserBeacons beacon = new UserBeacons();
        beacon.setBeaconID(ID);
        ClientFunctions.getDatabaseHelper(host.app).insertBeacon(beacon);
        // A press, a start while running, and a stop during the scan: no scan or loop is left.
        run("startBluetoothService", "wait 3100", BEACON);
        // A second start while the service is already running must not leave an extra scan or loop
        // behind.
        host.app.startService(new Intent(host.app, IBeaconService.class));
        String out = run("wait 1000", "stopBluetoothService", "wait 40000");
        // After the stop and a long wait, no LE scan callbacks are registered and nothing printed
        // "failed".
        assertTrue(out, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty() && !out.contains("failed"));
        // Started again, a press calls back; Bluetooth turned off during the scan breaks nothing.
        out = run("startBluetoothService", "wait 3100", BEACON, "call ClientFunctions.setBluetooth [false]", "wait 30000");
        // The count is 2 because the press at the start of this test also called back.
        assertEquals(2, presses);
        assertFalse(out, out.contains("failed"));
    }

    @Test
    public void pairingDialogStoresRefusesDuplicatesAndDeletes() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A Detect tap with no beacon around ends its scan by the 30100 ms wait and returns to the
        // main dialog.
        String out = run(ANA, "downloadUserData", "call ClientFunctions.loadBluetoothPairing", "tap Detect", "wait 30100");
        assertTrue(out, out.contains("dialog: Detect | Activate") && shadowOf(adapter).getLeScanCallbacks().isEmpty());
        out = run("tap Detect", BEACON);
        assertTrue(out, out.contains("dialog: Beacon found. Pair it?" + ID + " | Cancel | Accept"));
        // Accepting stores the beacon. The reopened dialog lists it by name, and detecting the
        // same beacon again is refused.
        out = run("tap Accept", "listBeacons", "call ClientFunctions.loadBluetoothPairing", "tap Detect", BEACON);
        assertTrue(out, out.contains("\"deviceId\":\"" + ID + "\"") && out.contains("dialog: IBEACON_" + ID + " | Detect | Activate"));
        assertTrue(out, out.endsWith("dialog: This beacon is already paired | OK\n"));
        // Pairing paused the button's service; it comes back a minute later.
        out = run("tap OK", "wait 63100", "tap IBEACON_" + ID);
        // After the minute, the paused service has started again, and tapping the paired beacon
        // offers to delete it.
        assertTrue(out, out.contains("service started: IBeaconService") && out.endsWith("dialog: IBEACON_" + ID + " | Cancel | Delete\n"));
        out = run("tap Delete", "listBeacons", "isBluetoothButtonEnabled");
        // Deleting the only beacon stops the service and turns the button off.
        assertTrue(out, out.contains("service stopped: IBeaconService\nlistBeacons -> []\nisBluetoothButtonEnabled -> false"));
    }

    @Test
    public void setBluetoothTurnsTheAdapterOffAndOn() {
        // setBluetooth switches the default adapter; the check follows each call.
        run("call ClientFunctions.setBluetooth [false]");
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        run("call ClientFunctions.setBluetooth [true]");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
