package com.melmelor.beacon;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import com.melmelor.database.DatabaseHelper;
import com.melmelor.database.model.UserBeacons;
import com.melmelor.managers.PermissionManager;
import com.melmelor.services.IBeaconService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * Scans over Bluetooth LE for easi-beacons registered in the database
 */

public class BluetoothBeaconScanner {

    /**
     * Prefix of the upper-case hex UUID built by getUuidHexString: 10 characters, that is the
     * first 5 bytes.
     */
    public static final String EASIBEACON_UUID10 = "E2C56DB5DF";
    private static final int TIME_IBEACON_INTERVAL = 15000; //delay before another alert may be raised, in miliseconds

    /**
     * The UUID starts at byte 9 of the advertisement and spans 16 bytes, bytes 9 to 24.
     */
    public static final int ADV_PREFIX_LENGTH = 9;
    public static final int ADV_UUID_LENGTH = 16;

    private static DatabaseHelper databaseHelper;

    public Handler postDelayedHandler;
    private long scanPeriod;

    private byte[] uuidBytes;
    /**
     * Static, so all scanner instances share one alert gate.
     */
    private static boolean openAlert = true;
    private Boolean alertsDisabled = false;

    // Android API
    BluetoothAdapter bluetoothAdapter;
    IBeaconService beaconService;
    boolean isScanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            ScanRecord r = result.getScanRecord();

            // Bytes 9 to 24 become 32 hex characters. Arrays.copyOfRange pads a record shorter
            // than 25 bytes with zeros, and throws if the record is shorter than 9 bytes.
            uuidBytes = Arrays.copyOfRange(r.getBytes(), ADV_PREFIX_LENGTH, ADV_PREFIX_LENGTH + ADV_UUID_LENGTH);

            //it's easi-beacon EASIBEACON_UUID10
            //and address is in db
            String uuidHex = getUuidHexString();
                // Checks the header bytes 0, 1, 4 and 7 and the UUID prefix. The lookup key is
                // "HEXUUID,MAC", the same format split in scanDevice.
                if (uuidHex.startsWith(EASIBEACON_UUID10) && r.getBytes()[0] == 0x02
                        && r.getBytes()[1] == 0x01 && r.getBytes()[4] == (byte) 0xFF && r.getBytes()[7] == 0x02) {
                    long exist = databaseHelper.findBeaconByUID(uuidHex + "," + device.getAddress());
                    if (exist > 0) {
                        // alertsDisabled suppresses only the alert; the gate reset is still
                        // scheduled.
                        if (openAlert && !alertsDisabled) {
                            openAlert = false;
                            beaconService.beaconFound(uuidHex);
                        }
                        // Earlier resets are not cancelled. The gate therefore reopens 15 s after
                        // the sighting that raised the alert, not after the latest sighting. The
                        // gate is shared, so its reset outlives this scanner's pending work.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openAlert = true;
                            }
                        }, TIME_IBEACON_INTERVAL);
                    }
                }
        }
    };
    /**
     * Legacy callback with the same matching as scanCallback, applied to the raw record.
     * BluetoothScanStopper stops it.
     */
    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] r) {
            uuidBytes = Arrays.copyOfRange(r, ADV_PREFIX_LENGTH, ADV_PREFIX_LENGTH + ADV_UUID_LENGTH);

            //it's easi-beacon EASIBEACON_UUID10
            //and address is in db
            String uuidHex = getUuidHexString();
            if (uuidHex.startsWith(EASIBEACON_UUID10) && r[0] == 0x02
                    && r[1] == 0x01 && r[4] == (byte) 0xFF && r[7] == 0x02) {
                long exist = databaseHelper.findBeaconByUID(uuidHex + "," + device.getAddress());
                if (exist > 0) {
                    if (openAlert && !alertsDisabled) {
                        openAlert = false;
                        beaconService.beaconFound(uuidHex);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openAlert = true;
                        }
                    }, TIME_IBEACON_INTERVAL);
                }
            }
        }
    };

    /**
     * new Handler() binds to the constructing thread's Looper, and the delayed runnables run
     * there. The static DatabaseHelper comes from the first service and is shared by later
     * instances.
     */
    public BluetoothBeaconScanner(IBeaconService service, long scanPeriod) {
        super();
        beaconService = service;
        postDelayedHandler = new Handler();
        this.scanPeriod = scanPeriod;
        if (databaseHelper == null)
            databaseHelper = new DatabaseHelper(service);

        BluetoothManager bluetoothManager =
                (BluetoothManager) beaconService.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Blocks alerts only; scanning and database lookups continue.
     */
    public void setDisable(Boolean disable) {
        alertsDisabled = disable;
    }

    public void start() {

        // From Android 12, without BLUETOOTH_CONNECT this returns silently. Once the adapter is
        // enabled, scanDevice(false) does not start a scan, so scanning begins on a later start().
        if (!Utils2.checkBluetooth(bluetoothAdapter)) {
            if (PermissionManager.lacksBluetoothPermission(beaconService.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT)) {
                return;
            }
            BluetoothAdapter.getDefaultAdapter().enable();
            scanDevice(false);
        } else {
            scanDevice(true);
        }

    }

    public void stop() {
        scanDevice(false);
    }

    private void scanDevice(final boolean enable) {
        // Starts a scan when enabled and not yet scanning; stop() ends a running one. The runnable
        // posted below also ends it after scanPeriod.
        if (enable && !isScanning) {
                final BluetoothLeScanner scannerLE = bluetoothAdapter.getBluetoothLeScanner();
                ArrayList<UserBeacons> listBeacons = databaseHelper.getAllUserBeacons();
                //create filters
                Vector<ScanFilter> filters = new Vector<>();
                if (listBeacons != null) {
                    for (UserBeacons beacon : listBeacons) {
                        // IDs are stored as "uuid,mac", and index 1 is the MAC used for the
                        // filter. An ID without a comma throws here.
                        String[] splitted = beacon.getBeaconID().split(",");
                        ScanFilter.Builder scan = new ScanFilter.Builder();
                        scan.setDeviceAddress(splitted[1]);
                        filters.add(scan.build());
                    }
                }
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                            .setReportDelay(0)
                            .build();

                // The stop is scheduled before the scan starts. isScanning is set even when
                // scannerLE is null, so further starts are ignored until scanPeriod elapses or
                // stop() runs.
                postDelayedHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isScanning = false;
                        if (PermissionManager.lacksBluetoothPermission(beaconService.getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN)) {
                            return;
                        }

                        // With Bluetooth off there is no scanner, and no scan to stop.
                        if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                        }
                        beaconService.stopScan();
                    }
                }, scanPeriod);
                isScanning = true;
                if (scannerLE != null) {
                    scannerLE.startScan(filters, scanSettings, scanCallback);
                }
        } else if (!enable && isScanning) {
            isScanning = false;
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        }
    }

    /**
     * Two upper-case hex characters per byte of the shared uuidBytes, which each scan callback
     * overwrites.
     */
    public String getUuidHexString()
    {
        String ret="";
        for (int i = 0; i < uuidBytes.length; i++)
            ret += String.format("%02X", uuidBytes[i]);

        return ret;

    }
}
