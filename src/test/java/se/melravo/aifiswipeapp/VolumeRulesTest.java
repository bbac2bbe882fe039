/*
 * Robolectric tests of DeviceController's volume and hue setters and of the volume dial that feeds
 * them. Each test resets process state and uses the application's shared DeviceController. The
 * volume tests parse "0_40" first, because setVolume is ignored until a command has been parsed.
 * The dial test builds MainActivity, scales the bitmap cache and draws the volume view once. It
 * then turns the dial with synthetic touch events along the dial's arc.
 */
package se.melravo.aifiswipeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules under the volume and colour jobs: the dial's mapping and DeviceController's setters. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppDriver.PHONE)
public class VolumeRulesTest {

    private DeviceController c;

    @Before
    public void setUp() {
        AppDriver.freshProcess();
        c = AifiApplication.deviceController;
    }

    @Test
    public void brightnessWaitsForReadyClampsAndSuspendRestores() {
        c.setVolume(50);
        assertEquals("ignored until a command has been parsed", 0, c.volume);
        c.parseCommand("0_40");
        c.setVolume(150);
        assertEquals(100, c.volume);
        c.setVolume(-5);
        assertEquals(0, c.volume);
        c.setVolume(60);
        // Suspending saves 60 and sets the volume to 0. The second suspend below must not
        // overwrite the saved 60 with 0, so resume restores 60.
        c.suspend();
        assertTrue(c.isSuspended());
        assertEquals(0, c.volume);
        c.suspend();
        c.resume();
        assertFalse(c.isSuspended());
        assertEquals("a second suspend keeps the first saved level", 60, c.volume);
        c.suspend();
        // A positive level while suspended ends the pause at once, and the later resume keeps 30
        // rather than restoring the saved level.
        c.setVolume(30);
        assertFalse("a positive level ends the pause", c.isSuspended());
        c.resume();
        assertEquals(30, c.volume);
    }

    @Test
    public void hueKeepsWholeDegreesOfTheColour() {
        // In 0x0080ff blue is largest, so hue = 60 × (4 + (0 − 128)/255) = 209.88. The top byte is
        // expected to change nothing, and the cast keeps 209.
        c.setHue(0x00ff00, false);
        assertEquals(120, c.hue);
        c.setHue(0xff0080ff, true);
        assertEquals("209.88 degrees, cut to whole degrees", 209, c.hue);
    }

    private static void touch(View v, int action, long down, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Turns the dial along its arc from one angle to another (degrees clockwise from the left). */
    private static void turn(View v, double fromDeg, double toDeg, double stepDeg) {
        // The dial's centre is at the view's horizontal middle and 549 design units down, with
        // radius 168, all scaled by width/640.
        float f = v.getWidth() / 640f;
        float cx = v.getWidth() / 2f;
        float cy = 549 * f;
        float r = 168 * f;
        long down = SystemClock.uptimeMillis();
        double a = fromDeg;
        // Angle 0 is the point left of the centre. Since y grows downward, cy − r·sin puts
        // positive angles above the centre, so rising angles go clockwise over the top.
        touch(v, MotionEvent.ACTION_DOWN, down, (float) (cx - r * Math.cos(Math.toRadians(a))), (float) (cy - r * Math.sin(Math.toRadians(a))));
        while (Math.abs(toDeg - a) > 1e-6) {
            // Each move is at most stepDeg, and the last one lands exactly on toDeg; for example,
            // 0 to 28 by 4 gives seven moves.
            a += Math.signum(toDeg - a) * Math.min(stepDeg, Math.abs(toDeg - a));
            touch(v, MotionEvent.ACTION_MOVE, down, (float) (cx - r * Math.cos(Math.toRadians(a))), (float) (cy - r * Math.sin(Math.toRadians(a))));
        }
        touch(v, MotionEvent.ACTION_UP, down, 0, 0);
    }

    @Test
    public void dialMapsDegreesToVolumeClampsAndDropsJumps() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AifiApplication.bitmapCache.setContext(main);
        AifiApplication.bitmapCache.scaleTo(1080);
        View v = main.findViewById(R.id.volume_view);
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        c.parseCommand("0_40");
        // At 2.7 degrees a step, 28 degrees is 10 whole steps, taking the 40 parsed from "0_40" to
        // 50.
        turn(v, 0, 28, 4);
        assertEquals("2.7 degrees a step", 50, c.volume);
        // A further 272 degrees is about 100 steps, far past the top, so the volume clamps at 100.
        turn(v, 28, 300, 5);
        assertEquals(100, c.volume);
        // 390 degrees back overshoots the bottom and clamps at 0.
        turn(v, 300, -90, 5);
        assertEquals(0, c.volume);
        // Every move here is 30 degrees, so all of them are dropped and the volume stays at the 0
        // left by the previous turn.
        turn(v, 0, 60, 30);
        assertEquals("moves of 10 degrees or more are dropped", 0, c.volume);
    }
}
