package se.melravo.aifiswipeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 7: the firmware update, from the new-version screen's Evolve button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppDriver.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmwareUpdateTest {

    private AppDriver app;
    private StandInUnit unit;
    /**
     * Highest percentage read from the update screen's text; it only grows, and starts at 0 in
     * each test.
     */
    private int bestPercent;

    @Before
    public void setUp() {
        app = new AppDriver();
        unit = new StandInUnit(app.app, "Living", "00:11:22:AA:BB:01");
        unit.version = new int[] {1, 4, 2};
        unit.connectA2dp();
    }

    private static byte[] paddedImage() throws Exception {
        // 40 blocks of 4096 bytes make 163840; the resource fills 163350 of them, so the last 490
        // bytes stay zero, and the unit must receive them that way.
        byte[] image = new byte[40 * 4096];
        try (InputStream in = app().getResources().openRawResource(R.raw.fw1_4_3)) {
            int n = 0;
            int r;
            // read may return fewer bytes than asked for, so the loop keeps filling from offset n
            // until the stream reports nothing more.
            while ((r = in.read(image, n, image.length - n)) > 0) {
                n += r;
            }
            assertEquals(163350, n);
        }
        return image;
    }

    private static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private boolean updating() {
        if (app.top() instanceof FirmwareUpdateActivity) {
            ProgressBar bar = app.top().findViewById(R.id.progress_bar);
            TextView percent = app.top().findViewById(R.id.fwupdate_percent);
            String text = percent.getText().toString();
            if (text.endsWith(" %")) {
                // Drops the " %" suffix, so "57 %" gives 57; a text without that suffix is
                // ignored.
                bestPercent = Math.max(bestPercent, Integer.parseInt(text.replace(" %", "")));
            }
            return bar.getProgress() > 0;
        }
        return false;
    }

    private boolean imageReceived() {
        updating();
        return unit.receivedImage != null;
    }

    private void evolve() {
        app.launch();
        assertTrue(app.runUntil(() -> app.connectingScreen() == 3, 8000));
        app.run(200);
        View v = app.top().findViewById(R.id.connecting_view);
        float f = v.getWidth() / 640f;
        // Evolve sits at (160, height − 368) of the 640-wide design, scaled by f; a
        // 1280-pixel-wide view gives f = 2 and x = 320.
        float[] evolve = AppDriver.at(v, 160 * f, v.getHeight() - 380 * f + 12 * f);
        app.tap(evolve[0], evolve[1]);
    }

    @Test
    public void evolveUploadsTheImageAndTheUnitComesBackAt143() throws Exception {
        evolve();
        assertTrue(app.runUntil(this::updating, 8000));
        assertTrue(app.runUntil(this::imageReceived, 60000));
        // the last figure comes halfway through the last block; the screen closes when done
        assertEquals(99, bestPercent);
        assertArrayEquals(paddedImage(), unit.receivedImage);
        assertTrue(app.runUntil(() -> app.top() instanceof MainActivity, 20000));
        assertEquals(3, AifiApplication.deviceController.versionPatch);
    }

    @Test
    public void blockTheUnitRejectsIsSentAgain() throws Exception {
        unit.rejectNextBlock = true;
        evolve();
        assertTrue(app.runUntil(this::imageReceived, 60000));
        assertEquals(1, unit.blocksRejected);
        assertArrayEquals(paddedImage(), unit.receivedImage);
    }
}
