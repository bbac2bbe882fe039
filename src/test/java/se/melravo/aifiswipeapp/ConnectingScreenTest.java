/*
 * Robolectric tests, on the phone screen configuration with native graphics, for what the
 * connecting screen shows before any unit is linked and how it reacts to a reported firmware
 * version. Each test gets a fresh AppDriver and a Bluetooth adapter switched on in setUp. It then
 * launches and runs the app in real time and checks the top activity, pixels of a drawn frame, the
 * screen state, or the intents sent to other apps.
 */
package se.melravo.aifiswipeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 3 and 4: the start, no unit, Bluetooth off; and the firmware-age rule. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppDriver.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectingScreenTest {

    private AppDriver app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = new AppDriver();
        // The shadow adapter is on unless a test turns it off before launch.
        adapter = app.app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private int count(String action) {
        int n = 0;
        for (Intent i : app.external) {
            n += action.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void launcherEndsInConnectingScreenWithItsAnimation() {
        app.launch();
        app.run(300);
        assertEquals(1, app.stack.size());
        assertTrue(app.top() instanceof ConnectingActivity);
        Bitmap shot = app.frame();
        // f scales the 640-wide design to pixels. In a 1080-wide window, f is 1.6875 and the dot
        // is sampled at (477, 472).
        float f = shot.getWidth() / 640f;
        // the second dot of the animation, at (283, 280) of the 640-wide design
        int dot = shot.getPixel((int) (283 * f), (int) (280 * f));
        // Accepts a grey pixel: red, green and blue equal and at least 70.
        assertTrue(Color.red(dot) >= 70 && Color.red(dot) == Color.green(dot) && Color.green(dot) == Color.blue(dot));
    }

    @Test
    public void withoutUnitLetsConnectAfterFiveSecondsAndItsPanelOpensBluetoothSettings() {
        app.launch();
        // At 4.5 s the screen is still 0; the switch to 1 must come within the next 2 s, around
        // the 5 s mark.
        app.run(4500);
        assertEquals(0, app.connectingScreen());
        assertTrue(app.runUntil(() -> app.connectingScreen() == 1, 2000));
        View v = app.top().findViewById(R.id.connecting_view);
        float f = v.getWidth() / 640f;
        // the panel: a 100 x 100 image centred 310 above the bottom, with three lines below it
        float[] p = AppDriver.at(v, v.getWidth() / 2f, v.getHeight() - 310 * f + 50 * f);
        app.tap(p[0], p[1]);
        // The tap must start exactly one Bluetooth settings intent, which the driver records among
        // the external intents.
        assertEquals(1, count(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    @Test
    public void bluetoothOffAsksOnceToSwitchItOn() {
        shadowOf(adapter).setEnabled(false);
        app.launch();
        // the first look for an A2DP unit, 1 s in, asks
        assertTrue(app.runUntil(() -> count(BluetoothAdapter.ACTION_REQUEST_ENABLE) == 1, 2500));
        // the scan, 5 s in, does not ask again
        app.run(5500);
        // Still one request after 5.5 s more, well past the scan.
        assertEquals(1, count(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    @Test
    public void firmwareOlderThan143GetsTheNewVersionScreen() {
        // Built without AppDriver's launch; each version reaches the activity as a message 1006
        // dispatched on it directly.
        ConnectingActivity activity = Robolectric.buildActivity(ConnectingActivity.class).setup().get();
        View v = activity.findViewById(R.id.connecting_view);
        // Each pair holds a version and the screen expected: 2_0_0, 1_4_3 and 0_0_9 stay at 0,
        // while 1_4_2, 0_5_0 and 1_3_9 give 3.
        String[][] versions = {{"2_0_0", "0"}, {"1_4_3", "0"}, {"0_0_9", "0"}, {"1_4_2", "3"}, {"0_5_0", "3"}, {"1_3_9", "3"}};
        for (String[] version : versions) {
            // Reset before each message, so every case starts from screen 0.
            ReflectionHelpers.setField(v, "screenState", 0);
            activity.dispatchMessage(Message.obtain(null, 1006, "23_" + version[0]));
            assertEquals(version[0], Integer.parseInt(version[1]), (int) ReflectionHelpers.getField(v, "screenState"));
        }
    }
}
