package com.melmelor.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Looper;

import com.melmelor.database.DatabaseHelper;
import com.melmelor.database.model.UserBeacons;
import com.melmelor.host.Host;
import com.melmelor.services.IBeaconService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothBeaconScannerTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private static final String HEAD = "0201061AFF4C000215";
    private static final String UUID = "E2C56DB5DFFB48D2B060D0F5A71096E0";
    private static final String TAIL = "00010002C5";

    /** The button's service, counting what the scanner reports. */
    public static class CountingService extends IBeaconService {
        final List<String> found = new ArrayList<>();
        int stops;

        @Override
        public void beaconFound(String id) {
            found.add(id);
        }

        @Override
        public void stopScan() {
            stops++;
        }
    }

    @Test
    public void onlyAStoredBeaconsAdvertisementAlertsAndThenNotFor15Seconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Host.fresh(BluetoothBeaconScanner.class, "databaseHelper", null);
        Host.fresh(BluetoothBeaconScanner.class, "openAlert", true);
        UserBeacons stored = new UserBeacons();
        stored.setBeaconID(UUID + "," + MAC);
        new DatabaseHelper(app).insertBeacon(stored);
        CountingService service = Robolectric.buildService(CountingService.class).create().get();
        new BluetoothBeaconScanner(service, 30000).start();
        Host device = new Host(new PrintStream(new ByteArrayOutputStream()));
        device.app = app;

        String[][] refused = {
                {HEAD + "E2C56DB5DE" + UUID.substring(10) + TAIL, MAC},   // another UUID prefix
                {"03" + HEAD.substring(2) + UUID + TAIL, MAC},            // header byte 0
                {"0202" + HEAD.substring(4) + UUID + TAIL, MAC},          // header byte 1
                {HEAD.substring(0, 8) + "FE" + HEAD.substring(10) + UUID + TAIL, MAC}, // byte 4
                {HEAD.substring(0, 14) + "03" + HEAD.substring(16) + UUID + TAIL, MAC}, // byte 7
                {HEAD + UUID.substring(0, 22), MAC},                      // shorter than the UUID
                {HEAD + "E2C56DB5DF" + "00".repeat(11) + TAIL, MAC},      // unknown UUID
                {HEAD + UUID + TAIL, "AA:BB:CC:DD:EE:02"},                // unknown address
        };
        for (String[] advertisement : refused) device.beacon(advertisement);
        assertEquals(0, service.found.size());

        device.beacon(new String[]{HEAD + UUID + TAIL, MAC});
        assertEquals(List.of(UUID), service.found);
        device.passTime(14900, false);
        device.beacon(new String[]{HEAD + UUID + TAIL, MAC});
        assertEquals(1, service.found.size());
        device.passTime(200, false);
        device.beacon(new String[]{HEAD + UUID + TAIL, MAC});
        assertEquals(2, service.found.size());
    }

    @Test
    public void scansEndBeforeAndroid12WhereBluetoothScanReadsAsNotGranted() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Android 11 has no BLUETOOTH_SCAN permission: it reads as not granted.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Host.fresh(BluetoothBeaconScanner.class, "databaseHelper", null);
        CountingService service = Robolectric.buildService(CountingService.class).create().get();
        BluetoothBeaconScanner scanner = new BluetoothBeaconScanner(service, 30000);
        scanner.start();
        adapter.startLeScan(scanner.mLeScanCallback);
        new BluetoothScanStopper(scanner).run();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(2, service.stops);
    }
}
