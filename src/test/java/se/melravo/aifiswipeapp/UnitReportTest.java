/*
 * Robolectric UI tests of the unit report. A long press on a cell of the Config grid opens
 * InspectUnitActivity, and its text is checked against what StandInUnit answers. Taps on the
 * report's top strip either go back or hand the text to a mail app. setUp links one StandInUnit
 * over A2DP, launches the app, waits up to 8 s for MainActivity and swipes twice. Every test then
 * opens a report through report().
 */
package se.melravo.aifiswipeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 16: the unit report, opened by a long press on a unit in the Config menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppDriver.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnitReportTest {

    private AppDriver app;
    private StandInUnit unit;

    @Before
    public void setUp() {
        app = new AppDriver();
        unit = new StandInUnit(app.app, "Living", "00:11:22:AA:BB:01");
        unit.connectA2dp();
        app.launch();
        assertTrue(app.runUntil(() -> app.top() instanceof MainActivity, 8000));
        app.swipeToNextPage();
        app.swipeToNextPage();
    }

    /** Holds a unit of the tiny pyramid (x, physical row) in the Config grid for 3.2 s. */
    private String report(int x, int y) {
        View settings = app.top().findViewById(R.id.settings_view);
        // f turns the 640-unit design width into pixels.
        float f = settings.getWidth() / 640f;
        // the grid: 3 x 2 cells of 187 x 62.3 design units from (40, 237.7); screen row 0 on top
        float[] p = AppDriver.at(settings, (40 + 187 * x + 93) * f, (237.7f + 62.3f * (1 - y) + 31) * f);
        app.press(p[0], p[1]);
        app.run(3200);
        app.release(p[0], p[1]);
        // The report is expected on top as soon as the finger lifts, before any further time runs.
        assertTrue(app.top() instanceof InspectUnitActivity);
        TextView details = app.top().findViewById(R.id.details_text);
        // The text arrives after the activity opens, so the test waits up to 3 s for the Unit ID
        // line before reading it.
        assertTrue(app.runUntil(() -> details.getText().toString().contains("Unit ID"), 3000));
        return details.getText().toString();
    }

    private void tapBox(float designX) {
        View top = app.top().findViewById(R.id.details_text);
        View box = ((View) top.getParent()).findViewById(R.id.details_text);
        // Both lookups resolve to details_text, and child 0 of its parent is the strip that takes
        // the taps.
        View inspect = ((android.view.ViewGroup) box.getParent()).getChildAt(0);
        float f = inspect.getWidth() / 640f;
        // designX is in 640-unit design coordinates and y is fixed at 50, so 50 and 590 hit the
        // left and right ends of the strip.
        float[] p = AppDriver.at(inspect, designX * f, 50 * f);
        app.tap(p[0], p[1]);
        // The 100 ms lets the tap's result, leaving the report or firing the mail intent, happen
        // before the asserts.
        app.run(100);
    }

    @Test
    public void longPressShowsTheUnitsReportAndBackReturnsWithTheLinkKept() {
        // Cell (0,0) is Kitchen, id 11 with reading 2600, in StandInUnit's pyramid. The unit's log
        // must show the 26_0_0 command that picked the cell.
        String kitchen = report(0, 0);
        assertTrue(kitchen, kitchen.startsWith("Name: Kitchen\nCoordinates: 0,0\nUnit ID: 11\n"));
        assertTrue(kitchen, kitchen.contains("    Flux: Right\n"));
        assertTrue(kitchen, kitchen.contains("    Battery Voltage: 7.96 V (2600)\n"));
        assertTrue(unit.log.contains("app> 26_0_0"));
        // Leaving the report must keep the GATT link ready, so a second report can be fetched over
        // the same link.
        tapBox(50);
        assertTrue(app.top() instanceof MainActivity);
        assertTrue(AifiApplication.gattConnection.isReadyForCommand());
        String attic = report(1, 1);
        assertTrue(attic, attic.startsWith("Name: Attic\nCoordinates: 1,1\nUnit ID: 14\n"));
        assertTrue(attic, attic.contains("    Flux: Bottom\n"));
    }

    @Test
    public void sendBoxMailsTheReport() {
        // A mail activity is registered for mailto SENDTO, so the send box has an app to resolve
        // to.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataScheme("mailto");
        ComponentName mailer = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.app.getPackageManager()).addActivityIfNotPresent(mailer);
        shadowOf(app.app.getPackageManager()).addIntentFilterForActivity(mailer, mail);
        String text = report(2, 0);
        tapBox(590);
        // app.external collects intents sent outside the app, and the last one must carry the
        // report text unchanged.
        Intent sent = app.external.get(app.external.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void lostLinkLeavesTheReportForTheConnectingScreen() {
        report(2, 0);
        // Losing the link while the report is open must bring up ConnectingActivity within 3 s.
        unit.dropLink();
        assertTrue(app.runUntil(() -> app.top() instanceof ConnectingActivity, 3000));
    }
}
