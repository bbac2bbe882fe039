/*
 * Holds the app's shared state in static fields. onCreate builds one instance each of the
 * controller, bitmap cache, GATT manager, registry, scanner and state machine, and clears the
 * status strings, so other classes reach them through the class rather than through a context. A
 * static lock lets at most one GattConnectionManager hold the GATT link at a time.
 */
package se.melravo.aifiswipeapp;

import android.app.Application;
import android.util.Log;

public class AifiApplication extends Application {

    static boolean enableRequested = false;

    static BitmapCache bitmapCache;
    static GattConnectionManager gattConnection;
    static ConnectionStateMachine deviceManager;

    static BleScanner bleScanner;
    static DeviceRegistry deviceRegistry;
    static DeviceController deviceController;

    static boolean isConnected;

    static String connectionText;
    static String playingText;
    static String extraText;
    static String subtitleText;
    static int infoPage;
    static long connectingStartTime;
    static long lastConnectTime;
    static long lastWriteTime;

    // Only one GATT connection at a time may hold this lock
    private static GattConnectionManager gattKey = null;

    /**
     * Not reentrant: a second call fails even when the current holder passes itself again. Being
     * synchronized on the class, it cannot interleave with a release.
     */
    static synchronized boolean acquireGattLock(GattConnectionManager key) {
        if (gattKey != null) {
            return false;
        }
        gattKey = key;
        return true;
    }

    /**
     * Only the current holder can clear the lock; any other key only logs and leaves the lock
     * held.
     */
    static synchronized void releaseGattLock(GattConnectionManager key) {
        if (gattKey != key) {
            Log.i("AifiGatt", "Gatt connection with wrong key tries to unlock!");
            return;
        }
        gattKey = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        deviceController = new DeviceController(getApplicationContext());
        bitmapCache = new BitmapCache();
        gattConnection = new GattConnectionManager(getApplicationContext());
        deviceRegistry = new DeviceRegistry();
        bleScanner = new BleScanner(getApplicationContext());
        deviceManager = new ConnectionStateMachine(getApplicationContext());
        connectionText = "";
        playingText = "";
        subtitleText = "";
        extraText = "";
        infoPage = 0;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
