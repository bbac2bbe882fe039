package se.melravo.aifiswipeapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, kept out of the plain test run: mvn -q test -Dtest=RunApp. Starts the app
 * from its launcher intent, with the stand-in unit connected over A2DP (-Dunit=none: without a
 * unit; -Dunit=old: the unit runs 1.4.2; -Dunit=bootloader: a unit left in its bootloader that
 * only advertises over BLE), lets time run until the main screen, prints each screen it reaches
 * and saves a screenshot of it under target/screens/, then prints the lines exchanged with the
 * unit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppDriver.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    /**
     * Indexed by AppDriver.connectingScreen(), so the order must match its numbering; other tests
     * treat 3 as the new-version screen.
     */
    private static final String[] CONNECTING_SCREENS = {"connecting", "lets-connect", "no-data-link", "new-version"};

    private static String screenOf(AppDriver app) {
        String name = app.top().getClass().getSimpleName();
        // A negative index means the connecting view is not showing, and the screen is named by
        // its class alone.
        return name + (app.connectingScreen() < 0 ? "" : "-" + CONNECTING_SCREENS[app.connectingScreen()]);
    }

    @Test
    public void start() {
        String mode = System.getProperty("unit", "a2dp");
        AppDriver app = new AppDriver();
        StandInUnit unit = null;
        // The adapter is enabled even with no unit, so the app runs its scanning path instead of
        // stopping at a disabled adapter.
        shadowOf(app.app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        if (!mode.equals("none")) {
            unit = new StandInUnit(app.app, "Living", "00:11:22:AA:BB:01");
            if (mode.equals("old")) {
                unit.version = new int[] {1, 4, 2};
            }
            // A unit in its bootloader only advertises over BLE and never connects over A2DP.
            if (mode.equals("bootloader")) {
                unit.bootloader = true;
                unit.advertise();
            } else {
                unit.connectA2dp();
            }
        }
        // listFiles returns null when the folder does not exist yet, which the loop's null check
        // covers.
        File[] old = new File("target/screens").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        app.launch();
        String screen = "";
        // until a screen that waits for the user (the main screen, the new-version screen), or for
        // 10 s without a unit (40 s at most)
        long end = System.currentTimeMillis() + (unit == null ? 10000 : 40000);
        while (System.currentTimeMillis() < end && !screen.equals("MainActivity") && !screen.endsWith("new-version")) {
            app.run(250);
            String now = screenOf(app);
            if (!now.equals(screen)) {
                // let the screen settle before it is drawn
                app.run(600);
                // The name is read again after settling, so a screen that changes straight away is
                // saved under the one it settled on.
                now = screenOf(app);
                screen = now;
                app.screenshot(now);
                System.out.println("screen: " + now);
            }
        }
        if (app.top() instanceof MainActivity) {
            // the main screen's other two pages, swiped to as a user does (below the middle band)
            for (String page : new String[] {"colour", "settings"}) {
                app.swipeToNextPage();
                app.run(600);
                app.screenshot("MainActivity-" + page);
                System.out.println("screen: MainActivity, " + page + " page");
            }
        }
        if (unit != null) {
            for (String line : unit.log) {
                System.out.println(line);
            }
        }
        System.out.println("screenshots: target/screens/");
    }
}
