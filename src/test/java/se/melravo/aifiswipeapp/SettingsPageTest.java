package se.melravo.aifiswipeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 12 to 15: the settings page's Config, Party Q, Settings and Info menus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppDriver.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPageTest {

    private AppDriver app;
    private StandInUnit unit;
    private AifiSettingsView settings;
    /**
     * Pixels per design unit; it is set only by openSettingsPage, so tap() and row() need that
     * call first.
     */
    private float f;

    @Before
    public void setUp() {
        app = new AppDriver();
        unit = new StandInUnit(app.app, "Living", "00:11:22:AA:BB:01");
    }

    /** Connects, skips the new-version screen of an old unit, and swipes to the settings page. */
    private void openSettingsPage() {
        unit.connectA2dp();
        app.launch();
        assertTrue(app.runUntil(() -> app.top() instanceof MainActivity || app.connectingScreen() == 3, 8000));
        if (app.connectingScreen() == 3) {
            View v = app.top().findViewById(R.id.connecting_view);
            // The skip button sits at (width − 155, height − 368) of the 640-wide design: the same
            // height as Evolve, but on the right-hand side.
            tapAt(v, v.getWidth() - 155 * v.getWidth() / 640f, v.getHeight() - 368 * v.getWidth() / 640f);
        }
        assertTrue(app.top() instanceof MainActivity);
        MainActivity main = (MainActivity) app.top();
        app.swipeToNextPage();
        app.swipeToNextPage();
        assertEquals(2, main.viewPager.getCurrentItem());
        settings = main.findViewById(R.id.settings_view);
        f = settings.getWidth() / 640f;
    }

    private void tapAt(View v, float x, float y) {
        float[] p = AppDriver.at(v, x, y);
        app.tap(p[0], p[1]);
        app.run(150);
    }

    /** A tap at a point of the settings view's 640-wide design. */
    private void tap(float x, float y) {
        tapAt(settings, x * f, y * f);
    }

    private void tapButton(int index) {
        TouchButton b = settings.menuButtons[index];
        // x and y are private in TouchButton, so they are read by reflection; width and height are
        // readable.
        float x = ReflectionHelpers.getField(b, "x");
        float y = ReflectionHelpers.getField(b, "y");
        tapAt(settings, x + b.width / 2, y + b.height / 2);
    }

    // the pad: select, up, down, left, right
    private void select() {
        tap(71 + 56, 592 + 52);
    }

    private void down() {
        tap(278 + 42, 806 + 52);
    }

    private void left() {
        tap(172 + 56, 725 + 42);
    }

    /** Centre of a queue row of the Party Q list (design units), for n rows. */
    private float[] row(int i, int n) {
        // The list takes the band from 130 to 470. With n = 2 each row is 170 high, so row 1's
        // centre is 130 + 170 + 85 = 385, scaled by f.
        float height = 340f / n;
        return new float[] {320 * f, (130 + height * i + height / 2) * f};
    }

    @Test
    public void configShowsTheStackAndMovesTheCursorBlinksAndShowsBatteries() {
        unit.connectA2dp();
        openSettingsPage();
        StackBoard board = AifiApplication.deviceController.grid;
        assertEquals("Tiny pyramid", board.getPatternName());
        down();
        // The first step down lands on the grid's top cell, which has x 1.
        assertEquals("the grid's first cell: the top unit", 1, board.cursorX);
        down();
        left();
        assertEquals(0, board.cursorX);
        assertEquals(1, board.cursorY);
        assertTrue(app.runUntil(() -> "Kitchen".equals(board.getCurrentNote()), 1000));
        // Moving the cursor to cell (0, 1) makes the app ask about the unit there with "9_0_0";
        // the note "Kitchen" comes back.
        assertTrue(unit.log.contains("app> 9_0_0"));

        tapButton(6);
        assertTrue(unit.log.contains("app> 16_1_0"));
        assertTrue(app.runUntil(() -> board.isVisited(1, 0), 500));
        tapButton(7);
        assertTrue(app.runUntil(() -> board.getCategory(2, 0) == 3, 500));
        // 63 is the height the board computes at (0, 0) once the two buttons have acted.
        assertEquals(63, board.computeHeight(0, 0));
        app.run(300);
    }

    @Test
    public void partyQueueChoosesHoldsJoinsAndRestores() {
        openSettingsPage();
        tapButton(1);
        LedDisplay queue = AifiApplication.deviceController.queue;
        assertEquals(2, queue.countActive());

        // a second tap on a row chooses who plays; holding it 2 s holds that entry
        float[] bedroom = row(1, 2);
        // row() returns pixels and tap() multiplies by f again, so the point is divided by f
        // first.
        tap(bedroom[0] / f, bedroom[1] / f);
        tap(bedroom[0] / f, bedroom[1] / f);
        assertTrue(unit.log.contains("app> 6_2_0"));
        assertEquals(2, AifiApplication.deviceController.targetX);
        float[] p = AppDriver.at(settings, bedroom[0], bedroom[1]);
        app.press(p[0], p[1]);
        // 2200 ms of holding passes the 2 s needed to hold the entry.
        app.run(2200);
        app.release(p[0], p[1]);
        assertEquals(unit.cellAt(2, 0), unit.held);

        assertEquals("Join", settings.menuButtons[4].text);
        tapButton(4);
        assertTrue(app.runUntil(() -> queue.countActive() == 3, 1000));
        assertEquals("Skip", settings.menuButtons[4].text);

        // the others leave: one left in party mode, so the party questions show
        unit.leave(unit.cellAt(0, 0));
        unit.leave(unit.cellAt(2, 0));
        assertTrue(app.runUntil(() -> queue.countActive() == 1, 4000));
        assertTrue(AifiApplication.deviceController.isPartyMode());

        // the unit restarts and forgets its queue: Restore Q puts the saved entries back
        unit.forgetQueue();
        // The app notices the unit lost its queue: nothing is active and the saved entries wait to
        // be sent again.
        assertTrue(app.runUntil(() -> queue.countActive() == 0 && queue.needsResend(), 4000));
        tapButton(5);
        assertTrue(unit.log.contains("app> 23_11"));
        assertTrue(app.runUntil(() -> queue.countActive() == 3, 4000));
        assertEquals(3, unit.queue.size());
    }

    @Test
    public void settingsRenamesTheUnitAndSetsPowerSave() {
        openSettingsPage();
        tapButton(2);
        assertEquals(View.VISIBLE, settings.nameEdit.getVisibility());
        // The edit box opens with the unit's current name.
        assertEquals("Living", settings.nameEdit.getText().toString());
        tapButton(8);
        assertTrue(settings.nameEdit.hasFocus());
        settings.nameEdit.setText("Den");
        settings.nameEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The rename counts as done only when the unit answers with its new name, which comes back
        // with the "aiFi " prefix.
        assertTrue(app.runUntil(() -> unit.log.contains("unit> 12_1_0_aiFi Den"), 500));
        assertEquals("Den", unit.own.name);
        assertEquals("Den", AifiApplication.deviceController.unitName);

        // the power-save selector: a tap opens it, a tap on "30 minutes" chooses that
        tap(601 - 170, 305);
        assertTrue(settings.powerSaveSelector.expanded);
        // Options open in rows 45 design units apart below the selector, so 305 + 90 is the row
        // with index 2.
        tap(601 - 170, 305 + 2 * 45);
        assertFalse(settings.powerSaveSelector.expanded);
        assertTrue(app.runUntil(() -> AifiApplication.deviceController.powerSave == 2, 500));
        assertEquals(2, unit.powerSave);
        assertEquals(2, settings.powerSaveSelector.selectedIndex);
    }

    @Test
    public void infoOffersTheUpdateOfAnOldUnitAndEvolvesIt() {
        unit.version = new int[] {1, 4, 2};
        openSettingsPage();
        tapButton(3);
        // Button 9 moves the info pages forward and button 11 back, between pages 0 and 1.
        tapButton(9);
        assertEquals(1, AifiApplication.infoPage);
        tapButton(11);
        assertEquals(0, AifiApplication.infoPage);
        tapButton(9);
        // the main screen gives way as the unit reboots, and is destroyed once the link to the
        // bootloader is up: its end must not cut that link
        app.endFinishedOnceTrue(() -> AifiApplication.gattConnection.isAwaitingInput());
        tapButton(10);
        // Evolve sends "17_0" to start the update from the settings page; the update screen then
        // takes over and the image has to arrive in full.
        assertTrue(unit.log.contains("app> 17_0"));
        assertTrue(app.runUntil(() -> app.top() instanceof FirmwareUpdateActivity, 8000));
        assertTrue(app.runUntil(() -> unit.receivedImage != null, 60000));
    }
}
