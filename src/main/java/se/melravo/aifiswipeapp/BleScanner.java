/*
 * Runs a Bluetooth LE scan on the default adapter and passes each named result to
 * AifiApplication.deviceRegistry, raising a found flag when the registry accepts it. startScan
 * checks that the adapter is on, builds the shared callback once, restarts any running scan and
 * schedules an auto-stop on the main looper. stopScanning ends the scan and drops the scanner, so
 * the next start fetches it again. Progress goes out as integer codes to an optional handler set
 * through setHandler.
 */
package se.melravo.aifiswipeapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BleScanner {

    /**
     * Null when the system gives no BluetoothManager; every scan path then returns false.
     */
    private BluetoothAdapter    bluetoothAdapter    = null;
    private BluetoothLeScanner  leScanner           = null;
    /**
     * True between a successful startScan and stopScanning, so a scan is never stopped twice.
     */
    private boolean             scanning            = false;
    private final Handler       mainHandler;
    /**
     * Pending auto-stop task, kept so cancelAutoStop can remove it before a new scan posts
     * another.
     */
    private Runnable            stopTimer           = null;
    /**
     * Reset to false at each scan start and set by the callback only when the registry accepts a
     * device.
     */
    private boolean             deviceFound;
    private Set<BluetoothDevice> foundDevices       = null;
    private Handler             handler             = null;

    void setHandler(Handler h) {
        handler = h;
    }

    /**
     * Drops the code when no handler is set, so the scanner also works without a listener.
     */
    private void sendMessage(int msg) {
        if (handler == null) {
            return;
        }
        handler.sendMessage(Message.obtain(handler, msg));
    }

    private ScanCallback        callback            = null;

    boolean isDeviceFound() {
        return deviceFound;
    }

    BleScanner(Context context) {
        this.foundDevices = null;
        this.mainHandler = new Handler(Looper.getMainLooper());
        final BluetoothManager bluetoothManager = (BluetoothManager)(context.getSystemService(Context.BLUETOOTH_SERVICE));
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Zero seconds means the scan runs until stopScanning; otherwise seconds become milliseconds,
     * e.g. 10 gives 10000.
     */
    private void scheduleAutoStop(int duration) {
        if (duration == 0) {
            return;
        }
        if (mainHandler == null) {
            return;
        }

        stopTimer = new Runnable() {
            @Override
            public void run() {
                stopScanning();
            }
        };

        mainHandler.postDelayed(stopTimer,duration*1000);
    }

    /**
     * When the adapter is off, posts code 1001 only once per application through the shared
     * enableRequested flag, so repeated scans don't ask again. It still returns false, so the
     * caller must retry.
     */
    private boolean isBluetoothOn() {
        if (bluetoothAdapter == null) {
            return false;
        }
        if (bluetoothAdapter.isEnabled()) {
            return true;
        }
        if (!AifiApplication.enableRequested && (handler != null)) {
            AifiApplication.enableRequested = true;
            handler.sendMessage(Message.obtain(handler, 1001));
        }
        return false;
    }

    /**
     * Built once and reused, because stopScan needs the same callback object that startScan
     * registered.
     */
    private void createScanCallback() {
        if (callback != null) {
            return;
        }
        if (bluetoothAdapter == null) {
            return;
        }
        callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                if (device == null) {
                    return;
                }
                String name = device.getName();
                if (name == null) {
                    return;
                }
                if (!name.startsWith("")) {
                    return;
                }
                // Results the registry rejects leave deviceFound unchanged.
                if (!AifiApplication.deviceRegistry.addScannedDevice(device)) {
                    return;
                }
                deviceFound = true;
            }
        };
    }

    /**
     * Clears the field even when nothing was pending, so scheduleAutoStop always starts clean.
     */
    private void cancelAutoStop() {
        if (mainHandler != null) {
            if (stopTimer != null) {
                mainHandler.removeCallbacks(stopTimer);
            }
        }
        stopTimer = null;
    }

    /**
     * Unlike stopScanning, this leaves scanning, leScanner and the handler untouched.
     */
    void stopLeScan() {
        if (leScanner != null) {
            if (scanning) {
                leScanner.stopScan(callback);
            }
        }
    }

    /**
     * The callback must exist before the scan is registered, and the old timer is cancelled so it
     * cannot cut the new scan short. Returns false if Bluetooth is off, no callback exists or no
     * LE scanner is available.
     */
    boolean startScan(int seconds) {
        if (!isBluetoothOn()) {
            return false;
        }
        createScanCallback();
        cancelAutoStop();
        if (callback == null) {
            return false;
        }
        // Stopping also nulls leScanner, so a scanner is fetched again below.
        if (scanning) {
            stopScanning();
        }
        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner == null) {
                return false;
            }
        }

        scanning = true;

        // An empty filter list reports every advertiser, and the callback does the filtering.
        List<ScanFilter> scanFilters = new ArrayList<>();
        // Low-latency mode with zero report delay delivers each result at once instead of in
        // batches.
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
        leScanner.startScan(scanFilters, scanSettings, callback);
        deviceFound = false;

        sendMessage(1002); // scan started

        scheduleAutoStop(seconds);

        return true;
    }

    /**
     * Sends 1003 only while a scan is active, so calls after the first do nothing.
     */
    void stopScanning() {
        if (leScanner != null) {
            if (scanning) {
                sendMessage(1003); // scan stopped
                scanning = false;
                if (callback != null) {
                    leScanner.stopScan(callback);
                }
                leScanner = null;
            }
        }
    }



}
