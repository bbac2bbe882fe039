/*
 * Keeps every unit seen, in order of first sighting, and picks the one to connect to next. Scan
 * results and A2DP lookups both go through findOrAdd, so each address has one entry whose counters
 * last until clearDevices. selectDeviceForConnect and getOrAddDevice set the current unit, and
 * updateActiveState and setActiveStatus write their status to it.
 */
package se.melravo.aifiswipeapp;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * The units seen by the BLE scan or over A2DP, keyed by address, and the current one: the unit
 * last chosen for a connection.
 */
class DeviceRegistry {

    private final ArrayList<ScannedDevice> devices = new ArrayList<>();
    private ScannedDevice current = null;

    /**
     * A linear search by address. A new entry gets its first-seen time and its position in the
     * list as index; that position never shifts, because entries are only ever removed all at once
     * by clearDevices.
     */
    private ScannedDevice findOrAdd(String address, BluetoothDevice device) {
        for (ScannedDevice d : devices) {
            if (d.device.getAddress().equals(address)) {
                return d;
            }
        }
        ScannedDevice d = new ScannedDevice(device);
        d.firstSeen = System.currentTimeMillis();
        d.index = devices.size();
        devices.add(d);
        return d;
    }

    /**
     * Selectable: ready for a connection and seen again since its last attempt.
     */
    private boolean isSelectable(ScannedDevice d) {
        // A unit tried at time T stays out until a scan after T moves lastSeen past it. Both are
        // System.currentTimeMillis values, so a scan in the same millisecond as the attempt does
        // not count.
        return d.checkReady() && d.lastSeen > d.lastSent;
    }

    /**
     * Records a scan result. Returns whether the unit can now be selected for a connection.
     */
    boolean addScannedDevice(BluetoothDevice device) {
        // Results without a name are dropped before an entry is made, so unnamed units never enter
        // the list.
        if (device == null || device.getName() == null) {
            return false;
        }
        ScannedDevice d = findOrAdd(device.getAddress(), device);
        d.lastSeen = System.currentTimeMillis();
        d.scanCount++;
        d.tapCount++;
        return isSelectable(d);
    }

    boolean hasSelectableDevice() {
        for (ScannedDevice d : devices) {
            if (isSelectable(d)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The selectable unit with the fewest attempts, the one tried longest ago first; it becomes
     * the current unit. Null when none is selectable.
     */
    ScannedDevice selectDeviceForConnect() {
        ScannedDevice best = null;
        for (ScannedDevice d : devices) {
            // Example: A with 0 attempts and B with 1 gives A. With both at 1, the smaller
            // lastSent wins. A unit that is not selectable is skipped whatever its counts.
            if (isSelectable(d) && (best == null || d.attempts < best.attempts
                    || (d.attempts == best.attempts && d.lastSent < best.lastSent))) {
                best = d;
            }
        }
        if (best != null) {
            best.consumeTap();
            // Stamping lastSent now makes this unit unselectable until it is scanned again, so a
            // second call without a new scan returns another unit or null.
            best.lastSent = System.currentTimeMillis();
            best.pending = true;
            current = best;
        }
        return best;
    }

    /**
     * Finds or adds the unit with this address (a connected A2DP unit); it becomes the current
     * unit.
     */
    ScannedDevice getOrAddDevice(String address, BluetoothDevice device) {
        // A known address returns its existing entry with its counters; the BluetoothDevice passed
        // is used only when a new entry is made.
        current = findOrAdd(address, device);
        return current;
    }

    ScannedDevice getCurrentDevice() {
        return current;
    }

    /**
     * Records a connection result as the current unit's status; true when it changed.
     */
    boolean updateActiveState(int result) {
        // With no current unit, or the same status again, nothing changes and false is returned,
        // so a repeated result reads as no change.
        if (current == null || current.status == result) {
            return false;
        }
        current.status = result;
        return true;
    }

    void setActiveStatus(int status) {
        if (current != null) {
            current.status = status;
        }
    }

    void clearDevices() {
        devices.clear();
        current = null;
    }
}
