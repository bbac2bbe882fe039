/*
 * Plays the Android system around the app under Robolectric. A test calls launch once, then moves
 * time on with run, runUntil, tap or drag. Each step lets the main looper catch up with the real
 * time elapsed since launch; pump then starts, finishes and destroys activities as the platform
 * would. The stack, callers and requestCodes lists are kept in step by index. Finished activities
 * wait in ending until their delay, and any condition set, lets them be stopped and destroyed.
 */
package se.melravo.aifiswipeapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric the way Android would: starts the launcher intent, starts each
 * activity the app asks for, finishes the ones that finish (handing results back), and lets the
 * main looper's clock follow real time, since the app's timeouts read System.currentTimeMillis.
 */
class AppDriver {
    /** A phone screen of 1080 x 1920 pixels. */
    static final String PHONE = "w360dp-h640dp-xxhdpi";

    final Application app = RuntimeEnvironment.getApplication();
    /** The back stack, top last. */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for other apps (settings, browser, e-mail), in the order they were started. */
    final List<Intent> external = new ArrayList<>();
    /**
     * Parallel to stack: the activity that asked for each entry and its request code. The launch
     * has a null caller and -1.
     */
    private final List<Activity> callers = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** Finished activities still to stop (if they were on top) and destroy, and when. */
    private final List<Object[]> ending = new ArrayList<>();
    /** When set, finished activities wait to be stopped and destroyed until it holds, once. */
    private BooleanSupplier endingWaitsFor = null;
    /**
     * The activity most recently started; pump reads started intents through its shadow, so pump
     * does nothing until launch has set it.
     */
    private Activity any;
    /**
     * Real and looper times, taken together at launch; step compares how far each has moved since.
     */
    private long realStart;
    private long simStart;
    private int shots = 0;
    private Bitmap display;
    private long lastFrame = 0;

    /**
     * The app as newly installed and started: the manifest's install-time permissions granted, as
     * the package installer does, and the static fields as a new process has them (Robolectric
     * keeps the app's classes from one test to the next).
     */
    static void freshProcess() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        AifiApplication.enableRequested = false;
        AifiApplication.isConnected = false;
        ReflectionHelpers.setStaticField(AifiApplication.class, "gattKey", null);
        ((java.util.Queue<?>) ReflectionHelpers.getStaticField(SendQueue.class, "pending")).clear();
    }

    AppDriver() {
        freshProcess();
    }

    void launch() {
        // The launcher intent has no caller and request code -1, so its finish hands back no
        // result.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
        pump();
        // from here on the main looper's clock follows real time. Robolectric made the application
        // before the test began; on a phone the process starts with the launch, so the state
        // machine's first wait counts from here.
        ReflectionHelpers.setField(AifiApplication.deviceManager, "stateEnteredAt", System.currentTimeMillis());
        // Both clocks are read at the same moment, so step measures real and simulated time from
        // one origin. Example: 1500 ms real against 1200 ms simulated idles the looper for 300 ms.
        realStart = System.nanoTime();
        simStart = SystemClock.uptimeMillis();
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity caller, int requestCode) {
        Class<? extends Activity> cls;
        try {
            // pump passes only intents whose component is in the app's package; a class that
            // cannot be loaded stops the test with IllegalStateException.
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // CLEAR_TOP finishes and removes the lowest instance of the class and everything above it,
        // top first, before the new instance is built. Example: stack A B C with a CLEAR_TOP
        // intent for B leaves A, then adds a new B.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i) {
                        stack.get(stack.size() - 1).get().finish();
                        remove(stack.size() - 1);
                    }
                    break;
                }
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // The old top pauses before the new activity is set up (created, started, resumed) and
        // stops only afterwards.
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        if (below != null) {
            below.stop();
        }
        stack.add(c);
        callers.add(caller);
        requestCodes.add(requestCode);
        any = c.get();
    }

    private void remove(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        Activity caller = callers.remove(i);
        int requestCode = requestCodes.remove(i);
        // Read after removal, so wasTop is true when i was the last index.
        boolean wasTop = i == stack.size();
        if (wasTop) {
            c.pause();
        }
        // The result goes to the caller before the activity below is resumed, as onActivityResult
        // precedes onResume on Android. A caller already destroyed gets no result.
        if (caller != null && requestCode >= 0 && !caller.isDestroyed()) {
            shadowOf(caller).callOnActivityResult(requestCode, shadowOf(c.get()).getResultCode(),
                    shadowOf(c.get()).getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            // The newly exposed top is restarted and resumed.
            stack.get(stack.size() - 1).restart().resume();
        }
        // as on Android, a finished activity stops and is destroyed a little later, once the
        // screen it gave way to has settled
        ending.add(new Object[] {c, wasTop, System.nanoTime() + 300_000_000L});
    }

    /** Holds back the stop and destroy of finished activities until the condition holds. */
    void endFinishedOnceTrue(BooleanSupplier condition) {
        endingWaitsFor = condition;
    }

    private void endFinished() {
        if (endingWaitsFor != null) {
            // While a condition is set, nothing ends until something is waiting and the condition
            // holds. The condition is then dropped, so it gates one release only.
            if (ending.isEmpty() || !endingWaitsFor.getAsBoolean()) {
                return;
            }
            endingWaitsFor = null;
        }
        // Entries are added in order, each due 300 ms after its removal, so the list is sorted by
        // deadline and the loop can stop at the first entry not yet due.
        while (!ending.isEmpty() && System.nanoTime() > (Long) ending.get(0)[2]) {
            Object[] e = ending.remove(0);
            ActivityController<?> c = (ActivityController<?>) e[0];
            // Only an activity that was on top is still started, so only that one is stopped
            // before it is destroyed; the others were stopped when something was started above
            // them.
            if ((Boolean) e[1]) {
                c.stop();
            }
            c.destroy();
        }
    }

    /** Starts the activities asked for and ends the finished ones. */
    void pump() {
        boolean changed = true;
        // Repeats until a pass starts nothing and removes nothing, since a new activity may start
        // another one or finish at once.
        while (changed && any != null) {
            changed = false;
            IntentForResult next = shadowOf(any).getNextStartedActivityForResult();
            if (next != null) {
                // The same start is also taken from the shadow's plain started-activity queue, so
                // that queue does not keep it.
                shadowOf(any).getNextStartedActivity();
                if (next.intent.getComponent() != null
                        && next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    // The current top becomes the caller, so a result set by the new activity goes
                    // back to it when the new activity finishes.
                    start(next.intent, top(), next.requestCode);
                } else {
                    external.add(next.intent);
                }
                changed = true;
            }
            // Only the highest finished activity is removed per pass, so the indexes of the three
            // parallel lists stay valid; the loop then starts over.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    remove(i);
                    changed = true;
                    break;
                }
            }
        }
        endFinished();
    }

    /** One step: the main looper catches up with real time, then the activities follow. */
    void step() {
        // Example: 950 ms real and 900 ms simulated since launch idle the looper for 50 ms. When
        // simulated time is ahead, only tasks already due run.
        long real = (System.nanoTime() - realStart) / 1_000_000;
        long sim = SystemClock.uptimeMillis() - simStart;
        if (real > sim) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(real - sim));
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
        pump();
        // the display: Robolectric has no surface, so the window is drawn about ten times a second
        if (System.nanoTime() - lastFrame > 100_000_000 && !stack.isEmpty()) {
            lastFrame = System.nanoTime();
            frame();
        }
        // A 0.2 ms pause per step keeps the loop from spinning while real time passes.
        LockSupport.parkNanos(200_000);
    }

    /** Draws the top activity's window, as the display shows it. */
    Bitmap frame() {
        View decor = top().getWindow().getDecorView();
        // The bitmap is reused while the window size stays the same, and cleared to transparent
        // before each draw.
        if (display == null || display.getWidth() != decor.getWidth() || display.getHeight() != decor.getHeight()) {
            display = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        display.eraseColor(0);
        decor.draw(new Canvas(display));
        return display;
    }

    void run(long ms) {
        long end = System.nanoTime() + ms * 1_000_000;
        while (System.nanoTime() < end) {
            step();
        }
    }

    /** Runs until the condition holds; false when it did not within maxMs. */
    boolean runUntil(BooleanSupplier condition, long maxMs) {
        long end = System.nanoTime() + maxMs * 1_000_000;
        // The condition is checked before each step, so one that is already true returns true
        // without moving time on.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    /** A tap (down, then up) at window coordinates of the top activity. */
    void tap(float x, float y) {
        press(x, y);
        release(x, y);
    }

    void press(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
    }

    void release(float x, float y) {
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * The connecting view's screen: 0 connecting, 1 Let's connect, 2 no data link, 3 new version;
     * -1 on other screens.
     */
    int connectingScreen() {
        View v = top().findViewById(R.id.connecting_view);
        // Reads the view's private screenState field.
        return v == null ? -1 : (Integer) ReflectionHelpers.getField(v, "screenState");
    }

    /** A swipe to the main screen's next page, below the middle band that the pages keep. */
    void swipeToNextPage() {
        int h = top().getResources().getDisplayMetrics().heightPixels;
        // From x 900 to x 200 at 80 % of the height: a leftward drag across most of a 1080-wide
        // screen.
        drag(900, h * 0.8f, 200, h * 0.8f);
    }

    /** A drag from one window point to another in ten moves, 10 ms apart. */
    void drag(float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        // All events share the down time and carry event times 10 ms apart. The looper clock
        // itself moves only in the run that follows.
        dispatch(down, down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            dispatch(down, down + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        dispatch(down, down + 110, MotionEvent.ACTION_UP, x2, y2);
        run(400);
    }

    private void dispatch(long down, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        top().dispatchTouchEvent(e);
        e.recycle();
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        top().dispatchTouchEvent(e);
        e.recycle();
        // A step after each event lets the app handle it before the next one comes.
        step();
    }

    /** Window coordinates of a point given relative to a view. */
    static float[] at(View view, float x, float y) {
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        return new float[] {loc[0] + x, loc[1] + y};
    }

    /** Draws the top activity's window into target/screens/NN-name.png. */
    Bitmap screenshot(String name) {
        Bitmap shot = frame();
        // Numbered with two digits in the order taken by this driver; for example, the third shot
        // named home goes to target/screens/03-home.png.
        File out = new File("target/screens/" + String.format("%02d", ++shots) + "-" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return shot;
    }
}
