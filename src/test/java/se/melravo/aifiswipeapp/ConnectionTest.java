/*
 * End-to-end Robolectric tests with a unit named Living, made visible over A2DP or by BLE
 * advertising before launch. The app then runs in real time until it reaches the screen expected.
 * Assertions read the unit's log of received lines, static state in AifiApplication, the
 * registry's current device, the connection manager's private mode, and the intents started for
 * other apps.
 */
package se.melravo.aifiswipeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2, 5, 6 and 8 on the stand-in unit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppDriver.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionTest {

    private AppDriver app;
    private StandInUnit unit;

    @Before
    public void setUp() {
        app = new AppDriver();
        unit = new StandInUnit(app.app, "Living", "00:11:22:AA:BB:01");
    }

    private boolean onMainScreen() {
        return app.top() instanceof MainActivity;
    }

    @Test
    public void a2dpUnitIsConnectedAndTheMainScreenNamesIt() {
        unit.connectA2dp();
        app.launch();
        assertTrue(app.runUntil(this::onMainScreen, 8000));
        // The first line the unit logs from the app must be 10_0.
        assertEquals("app> 10_0", unit.log.get(0));
        assertEquals("Connected to aiFi Living", AifiApplication.connectionText);
        // The connecting activity has finished, leaving the main screen alone on the stack.
        assertEquals(1, app.stack.size());
    }

    @Test
    public void unitSeenByTheBleScanIsConnectedInModeOne() {
        unit.advertise();
        app.launch();
        assertTrue(app.runUntil(unit::isLinked, 9000));
        ScannedDevice current = AifiApplication.deviceRegistry.getCurrentDevice();
        assertSame(unit.device, current.device);
        // One attempt: attachDevice counted the connection once and no retry happened.
        assertEquals(1, current.attempts);
        // The scan path must open the link in mode 1, read from the manager's private field.
        assertEquals(1, (int) ReflectionHelpers.getField(AifiApplication.gattConnection, "mode"));
    }

    @Test
    public void oldFirmwareShowsNewVersionScreenWhoseHelpAndSkipButtonsWork() {
        unit.version = new int[] {1, 4, 2};
        unit.connectA2dp();
        app.launch();
        assertTrue(app.runUntil(() -> app.connectingScreen() == 3, 8000));
        // The title pairs the version the unit reported with the one offered.
        assertEquals("v1.4.2 -> v1.4.3", AifiApplication.deviceController.newVersionTitle);
        View v = app.top().findViewById(R.id.connecting_view);
        float f = v.getWidth() / 640f;
        // Help is centred 300 design pixels above the bottom; skip lies near the right edge and
        // evolve near the left, both 380 above the bottom.
        float[] help = AppDriver.at(v, v.getWidth() / 2f, v.getHeight() - 300 * f + 12 * f);
        app.tap(help[0], help[1]);
        // Help must start a view intent for another app, recorded as the last external intent.
        assertEquals(Intent.ACTION_VIEW, app.external.get(app.external.size() - 1).getAction());
        float[] skip = AppDriver.at(v, v.getWidth() - 150 * f - 5 * f, v.getHeight() - 380 * f + 12 * f);
        app.tap(skip[0], skip[1]);
        assertTrue(onMainScreen());
    }

    @Test
    public void evolveButtonAsksForTheUpdateAndOpensTheUpdateScreen() {
        unit.version = new int[] {1, 4, 2};
        unit.connectA2dp();
        app.launch();
        assertTrue(app.runUntil(() -> app.connectingScreen() == 3, 8000));
        View v = app.top().findViewById(R.id.connecting_view);
        float f = v.getWidth() / 640f;
        float[] evolve = AppDriver.at(v, 150 * f + 10 * f, v.getHeight() - 380 * f + 12 * f);
        app.tap(evolve[0], evolve[1]);
        assertTrue(app.top() instanceof FirmwareUpdateActivity);
        // The update request 17_0 must reach the unit within 1 s of the update screen opening.
        assertTrue(app.runUntil(() -> unit.log.contains("app> 17_0"), 1000));
    }

    @Test
    public void lostLinkReturnsToConnectingAndShowsNoDataLinkWhenTheLinkHadBeenUp() {
        unit.connectA2dp();
        app.launch();
        assertTrue(app.runUntil(this::onMainScreen, 8000));
        unit.dropLink();
        // After the drop, the app must be back on the connecting activity within 3 s.
        assertTrue(app.runUntil(() -> app.top() instanceof ConnectingActivity, 3000));
        // the link comes up again and is lost before the unit has answered
        assertTrue(app.runUntil(() -> AifiApplication.deviceController.ready && unit.isLinked(), 8000));
        unit.dropLink();
        // The second loss, before the unit answered, must show screen 2 within 3 s.
        assertTrue(app.runUntil(() -> app.connectingScreen() == 2, 3000));
    }
}
