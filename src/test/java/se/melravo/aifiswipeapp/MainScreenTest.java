package se.melravo.aifiswipeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 9, 10 and 11: the main screen's pages, the volume page and the colour page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppDriver.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    private AppDriver app;
    private StandInUnit unit;
    private MainActivity main;

    @Before
    public void setUp() {
        app = new AppDriver();
        unit = new StandInUnit(app.app, "Living", "00:11:22:AA:BB:01");
        unit.connectA2dp();
        // a preset that an earlier run saved
        app.app.getSharedPreferences("MainActivity", 0).edit().putInt("AifiColorPreset3", Color.YELLOW).commit();
        app.launch();
        assertTrue(app.runUntil(() -> app.top() instanceof MainActivity, 8000));
        app.run(500);
        main = (MainActivity) app.top();
    }

    /** Window coordinates of a point of a view's 640-wide design. */
    private static float[] design(View v, float x, float y) {
        // f turns design units into pixels; a 1280-pixel-wide view gives f = 2.
        float f = v.getWidth() / 640f;
        return AppDriver.at(v, x * f, y * f);
    }

    private void tap(View v, float x, float y) {
        float[] p = design(v, x, y);
        app.tap(p[0], p[1]);
        app.run(100);
    }

    @Test
    public void pagesSwipeOutsideTheMiddleBandATapTogglesTheActionBarAndPresetsPersist() {
        assertEquals(Color.YELLOW, AifiApplication.deviceController.colorPreset3);
        View pager = main.findViewById(R.id.pager);
        int h = main.getResources().getDisplayMetrics().heightPixels;
        float[] c = AppDriver.at(pager, pager.getWidth() / 2f, 0);
        // A 600-pixel drag at half the screen height starts and ends in the band the dial keeps,
        // so the pager stays on page 0.
        app.drag(c[0] + 300, h * 0.5f, c[0] - 300, h * 0.5f);
        assertEquals("the middle band belongs to the dial", 0, main.viewPager.getCurrentItem());
        app.swipeToNextPage();
        assertEquals(1, main.viewPager.getCurrentItem());
        app.swipeToNextPage();
        assertEquals(2, main.viewPager.getCurrentItem());
        app.drag(c[0] - 300, h * 0.5f, c[0] + 300, h * 0.5f);
        assertEquals("the settings page swipes in every band", 1, main.viewPager.getCurrentItem());
        app.swipeToNextPage();
        boolean showing = main.getSupportActionBar().isShowing();
        // A tap near the bottom edge, at 97% of the height, toggles the action bar whichever way
        // it was.
        app.tap(c[0], h * 0.97f);
        app.run(500);
        assertEquals(!showing, main.getSupportActionBar().isShowing());

        AifiApplication.deviceController.intensityPreset3 = 7;
        main.finish();
        app.run(500);
        assertTrue(main.isDestroyed());
        // finish() must write the controller's preset to preferences as the activity is destroyed;
        // 7 is read back from disk.
        assertEquals(7, app.app.getSharedPreferences("MainActivity", 0).getInt("AifiIntensityPreset3", 0));
    }

    @Test
    public void colourPageRingSliderAndPresets() {
        app.swipeToNextPage();
        View v = main.findViewById(R.id.color_view);
        float f = v.getWidth() / 1280f;
        // the hue ring: centre (640, 834) of the 1280-wide design, a quarter turn
        float[] from = AppDriver.at(v, (640 - 300) * f, 834 * f);
        float[] to = AppDriver.at(v, 640 * f, (834 - 300) * f);
        int hue = AifiApplication.deviceController.hue;
        app.drag(from[0], from[1], to[0], to[1]);
        assertTrue(Math.abs(AifiApplication.deviceController.hue - hue) > 60);
        // The unit's hue must equal the controller's, which shows the change was sent as well as
        // stored.
        assertEquals(AifiApplication.deviceController.hue, unit.hue);
        // the amount slider, from a third of the way down to two thirds
        from = AppDriver.at(v, 138 * f, (488 + 234) * f);
        to = AppDriver.at(v, 138 * f, (488 + 468) * f);
        app.drag(from[0], from[1], to[0], to[1]);
        assertEquals(33, AifiApplication.deviceController.amount);
        assertEquals(33, unit.amount);

        // holding the middle preset 1.2 s stores the current colour in it
        int current = Color.HSVToColor(new float[] {AifiApplication.deviceController.hue, 1, 1});
        float[] preset2 = AppDriver.at(v, 639 * f, 1611 * f);
        app.press(preset2[0], preset2[1]);
        // 1400 ms of holding passes the 1.2 s threshold. getPreferences(0) opens the file named
        // after the activity class, the same file setUp wrote.
        app.run(1400);
        app.release(preset2[0], preset2[1]);
        assertEquals(current, AifiApplication.deviceController.colorPreset2);
        assertEquals(33, main.getPreferences(0).getInt("AifiIntensityPreset2", 0));
        assertEquals(50, shadowOf(app.app.getSystemService(Vibrator.class)).getMilliseconds());
        // a tap on the first preset (red, 100) loads it
        float[] preset1 = AppDriver.at(v, 263 * f, 1484 * f);
        app.tap(preset1[0], preset1[1]);
        app.run(100);
        assertEquals(0, unit.hue);
        assertEquals(100, unit.amount);
        // eight drags of 80 degrees each, the same way round: the hue keeps following the ring
        from = AppDriver.at(v, (640 - 300) * f, 834 * f);
        to = AppDriver.at(v, (640 - 52) * f, (834 - 295) * f);
        for (int i = 0; i < 8; i++) {
            app.drag(from[0], from[1], to[0], to[1]);
        }
        // Starting from hue 0, eight 80-degree turns total 640 degrees; 0 − 640 wrapped into
        // 0..360 is 80, which the assertion allows within 2 degrees.
        assertEquals(80, AifiApplication.deviceController.hue, 2);
    }

    @Test
    public void volumePageDialPlayAndSource() {
        View v = main.findViewById(R.id.volume_view);
        // the dial: centre (320, 549), from the left side up over the top
        float[] from = design(v, 320 - 168, 549);
        float[] to = design(v, 320, 549 - 168);
        app.drag(from[0], from[1], to[0], to[1]);
        int volume = AifiApplication.deviceController.volume;
        assertTrue("volume " + volume, volume > 40);
        // The unit's log has to show the exact value the controller settled on, sent as "0_" plus
        // the volume.
        assertTrue(unit.log.contains("app> 0_" + volume));
        assertEquals(volume, unit.volume);

        tap(v, 108 + 56, 310 + 50);
        // The play button suspends by sending volume 0 to the unit. A second tap resumes it with
        // the volume that was there before.
        assertTrue(AifiApplication.deviceController.isSuspended());
        assertEquals(0, unit.volume);
        tap(v, 108 + 56, 310 + 50);
        assertFalse(AifiApplication.deviceController.isSuspended());
        assertEquals(volume, unit.volume);

        assertEquals("aiFi Kitchen is playing from Bluetooth", AifiApplication.playingText);
        tap(v, 24 + 56, 455 + 50);
        assertTrue(unit.log.contains("app> 7_0"));
        assertTrue(AifiApplication.deviceController.isAtTarget());
        assertEquals("Your aiFi is playing from Bluetooth", AifiApplication.playingText);
        String title = AifiApplication.subtitleText;
        tap(v, 373 + 45, 772 + 42);
        assertTrue(unit.log.contains("app> 12_0"));
        assertFalse(title.equals(AifiApplication.subtitleText));
        tap(v, 176 + 45, 772 + 42);
        assertTrue(unit.log.contains("app> 13_0"));
        // "12_0" changes the subtitle and "13_0" brings back the one shown before.
        assertEquals(title, AifiApplication.subtitleText);
        tap(v, 265 + 56, 780 + 50);
        assertTrue(unit.autoNext);
        assertTrue(AifiApplication.deviceController.autoNext);
    }
}
