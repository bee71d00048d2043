package com.melmelor.beacon;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this.scanner.beaconService.getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        this.scanner.bluetoothAdapter.stopLeScan(this.scanner.mLeScanCallback);
        this.scanner.beaconService.stopScan();
    }
}
