package com.melmelor.beacon;

import android.Manifest;

import com.melmelor.managers.PermissionManager;

class BluetoothScanStopper implements Runnable {
    final BluetoothBeaconScanner scanner;

    BluetoothScanStopper(BluetoothBeaconScanner bluetoothBeaconScanner) {
        this.scanner = bluetoothBeaconScanner;
    }

    @Override
    public void run() {
        // Cleared before the permission check, so a new scan can start even when the legacy scan
        // cannot be stopped.
        this.scanner.isScanning = false;
        if (PermissionManager.lacksBluetoothPermission(this.scanner.beaconService.getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN)) {
            return;
        }
        this.scanner.bluetoothAdapter.stopLeScan(this.scanner.mLeScanCallback);
        this.scanner.beaconService.stopScan();
    }
}
