/*
 * Holds counters and flags for one scanned Bluetooth device. checkReady treats a named LE or
 * dual-mode device as ready once it has been seen in a scan, and consumeTap reports and clears a
 * pending tap or press.
 */
package se.melravo.aifiswipeapp;

import android.bluetooth.BluetoothDevice;

public class ScannedDevice {
    final BluetoothDevice device;

    int         attempts = 0;
    int         scanCount = 0;
    int         tapCount = 0;
    int         pressCount = 0;

    long        firstSeen = 0;
    long        lastSeen = 0;
    long        lastSent = 0;
    boolean     notified = false;
    boolean     connected = false;
    boolean     pending = false;
    int         index = 0;
    int         frames = 0;
    int         status = 1;

    ScannedDevice(BluetoothDevice device) {
        this.device = device;
    }

    int getDeviceType() {
        return (device == null)?              0 : device.getType();
    }
    /**
     * Needs a name and an LE or dual type. A scanCount above 10 wraps to 0, yet this call still
     * returns true.
     */
    boolean checkReady() {
        if ((device == null) || (device.getName() == null)) {
            return false;
        }
        int dt = getDeviceType();
        if ((dt == BluetoothDevice.DEVICE_TYPE_LE) || (dt == BluetoothDevice.DEVICE_TYPE_DUAL)) {
            if (scanCount >= 1) {
                if (scanCount > 10) {
                    scanCount = 0;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Clears one counter per call and a tap comes first, so a pending press is reported on the
     * following call.
     */
    boolean consumeTap() {
        if (tapCount > 0) {
            tapCount = 0;
            return true;
        }
        if (pressCount > 0) {
            pressCount = 0;
            return true;
        }
        return false;
    }
}
