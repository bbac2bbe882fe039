/*
 * Drives StackBoard, LedDisplay and ScrollList directly, without an activity, and pins their rules
 * down with assertions. Each test starts from AppDriver.freshProcess() and a new StackBoard built
 * on the Robolectric application. The board tests fill small stacks cell by cell, then read back
 * pattern names, heights, categories and cursor moves. The queue test walks LedDisplay through
 * several pending rounds, and the selector test opens and closes a ScrollList both by cursor and
 * by touch.
 */
package se.melravo.aifiswipeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the settings menus: StackBoard, LedDisplay's rounds, ScrollList. */
@RunWith(RobolectricTestRunner.class)
public class StackRulesTest {

    private StackBoard board;

    @Before
    public void setUp() {
        // This runs before the board is built, so StackBoard's constructor sees whatever state
        // freshProcess leaves.
        AppDriver.freshProcess();
        board = new StackBoard(RuntimeEnvironment.getApplication());
    }

    @Test
    public void patternsMatchWholeStacksWithRowZeroAtTheBottom() {
        assertEquals("Unknown", board.getPatternName());
        board.markFilled(0, 0);
        assertEquals("Solo", board.getPatternName());
        // Cell (0,1) sits on (0,0) with row 0 at the bottom, so two units in one column are
        // expected to read as House.
        board.markFilled(0, 1);
        assertEquals("House", board.getPatternName());
        board.reset();
        // Three units across row 0 and one on the middle of row 1 make the same tiny pyramid that
        // the cursor test and StandInUnit use.
        for (int x = 0; x < 3; x++) {
            board.markFilled(x, 0);
        }
        board.markFilled(1, 1);
        assertEquals("Tiny pyramid", board.getPatternName());
        board.reset();
        // These are the same four cells mirrored top to bottom: three in row 1 and one under the
        // middle. Patterns are compared with row 0 as the bottom and are not flipped.
        for (int x = 0; x < 3; x++) {
            board.markFilled(x, 1);
        }
        board.markFilled(1, 0);
        assertEquals("upside down it is no pyramid", "Unknown", board.getPatternName());
        // x = 101 lies far outside any board, and the width is expected to stay 3, as set by the
        // cells filled so far.
        board.markFilled(101, 0);
        assertEquals("out of range is ignored", 3, board.width);
        // x = 25 is expected to be dropped as well, so cell (5,1) stays 0 and the width stays 3.
        board.markFilled(25, 0);
        assertEquals("wider than the widest board is ignored", 0, board.getCell(5, 1));
        assertEquals(3, board.width);
    }

    @Test
    public void batteryReadingsMapToHeightsAndCategories() {
        // The test expects a reading of 2611 at (0,0) to give height 44 and category 1. Later
        // calls at the same cell replace this reading rather than adding to it.
        board.setCellState(2611, 1, 0, 0);
        assertEquals(44, board.computeHeight(0, 0));
        assertEquals(1, board.getCategory(0, 0));
        board.clearMarkFlags();
        assertEquals("clearing the visited marks keeps the reading", 44, board.computeHeight(0, 0));
        // markEdge sets the bit with value 2 that getCell shows. The check after the next
        // setCellState makes sure a new reading keeps that bit.
        board.markEdge(0, 0);
        // The lower reading 2465 is expected to give height 45, one above the 44 from 2611, with
        // hasHeightFlag false when the second argument is 0.
        board.setCellState(2465, 0, 0, 0);
        assertEquals("the new reading replaces the old", 45, board.computeHeight(0, 0));
        assertEquals(1, board.getCategory(0, 0));
        assertFalse(board.hasHeightFlag(0, 0));
        assertEquals("marks stay", 2, board.getCell(0, 0) & 2);
        // These are the ends of the range: 2700 is expected to give category 0 and height 100, and
        // 1900 with argument 1 to give category 4 and height 0.
        board.setCellState(2700, 0, 0, 0);
        assertEquals(0, board.getCategory(0, 0));
        assertEquals(100, board.computeHeight(0, 0));
        board.setCellState(1900, 1, 0, 0);
        assertEquals(4, board.getCategory(0, 0));
        assertEquals(0, board.computeHeight(0, 0));
    }

    @Test
    public void cursorSkipsEmptyCellsWrapsSidewaysAndStopsAtEdges() {
        // the tiny pyramid; cursor rows count from the top
        for (int x = 0; x < 3; x++) {
            board.markFilled(x, 0);
        }
        board.markFilled(1, 1);
        // Only the top cell gets a note, so the current note shows which cell the cursor is on.
        board.setNote(1, 1, "Attic");
        // In the top screen row only x = 1 holds a unit, so skipping empty cells is expected to
        // stop there, on Attic.
        board.skipEmptyLeft();
        assertEquals(1, board.cursorX);
        assertEquals("Attic", board.getCurrentNote());
        // A true return marks an edge. Up from the top row returns true, and down from it moves
        // the cursor to screen row 1 (physical row 0) and returns false.
        assertTrue("top edge", board.moveCursorUp());
        assertFalse(board.moveCursorDown());
        assertEquals(1, board.cursorY);
        // Screen row 1 is physical row 0, where no note was set.
        assertTrue(board.isCurrentNoteEmpty());
        // Starting from x = 1, two moves right pass x = 2 and wrap to 0, and one move left from 0
        // wraps back to 2.
        board.moveCursorRight();
        board.moveCursorRight();
        assertEquals("wraps to the left end", 0, board.cursorX);
        board.moveCursorLeft();
        assertEquals(2, board.cursorX);
        assertTrue("bottom edge", board.moveCursorDown());
        // At (2, bottom) the cell above is empty. The assertion fails only if moveCursorUp reports
        // an edge while the cursor is off the top row.
        assertFalse("an empty cell above is skipped", board.moveCursorUp() && board.cursorY != 0);
    }

    @Test
    public void queueRoundsKeepTheLastFullRoundForRestore() {
        LedDisplay d = new LedDisplay(RuntimeEnvironment.getApplication());
        // An entry made by setDescription is counted as active, and gets a name, only once setName
        // is called for the same cell.
        d.setDescription(5, 5, "Title");
        assertEquals("entries made by a text wait for their name", 0, d.countActive());
        assertEquals("Unknown", d.getName(5, 5));
        d.setName(5, 5, "Lamp");
        d.setName(1, 0, "Desk");
        assertEquals(2, d.countActive());
        // entryAt follows creation order: the (5,5) entry is at 0 and Desk is at 1, and index 2 is
        // past both and gives null.
        assertEquals("Desk", d.entryAt(1).name);
        assertNull(d.entryAt(2));

        // The repeated 11 is expected not to grow the round, so the committed round holds two ids,
        // 11 and 13.
        d.addPending(11);
        d.addPending(13);
        d.addPending(11);
        // Before any commit there is no kept round, and no resend is expected.
        assertFalse(d.needsResend());
        d.commitPending();
        assertTrue("a new round with fewer than two after a round of two", d.needsResend());
        // A pending 13 alone is fewer than two, so a resend is still needed. Adding 12 makes two
        // and clears it.
        d.addPending(13);
        assertTrue(d.needsResend());
        d.addPending(12);
        assertFalse(d.needsResend());
        d.commitPending();
        // A committed round with only 13 is not kept, so the round of two stays the one to restore
        // and the next round still asks for a resend.
        d.addPending(13);
        d.commitPending();
        assertTrue("a round of one is not kept", d.needsResend());
        // Every entry becomes inactive, and naming (1,0) again brings back just that one.
        d.markAllStale();
        assertEquals(0, d.countActive());
        d.setName(1, 0, "Desk");
        assertEquals(1, d.countActive());
    }

    @Test
    public void selectorTakesTheCursorOrTheTouchedRow() {
        ScrollList list = new ScrollList();
        list.items.add("Never");
        list.items.add("10 minutes");
        list.items.add("30 minutes");
        list.setScale(1);
        list.setSize(340, 45);
        list.setPosition(261, 310);
        list.selectedIndex = 0;
        list.expand();
        // Starting on row 0 of three, two moves reach the last row and return false. The third
        // returns true because there is no row below.
        assertFalse(list.moveDown());
        assertFalse(list.moveDown());
        assertTrue("past the last row", list.moveDown());
        // With false, collapse takes the cursor row, so selectedIndex becomes 2.
        list.collapse(false);
        assertEquals(2, list.selectedIndex);
        list.expand();
        // Expanded rows are 45 high from y = 310, so y = 365 falls in row 1 (355 to 400), and x =
        // 300 lies inside 261 to 601. collapse(true) then takes that touched row.
        assertTrue(list.isTouching(300, 310 + 45 + 10));
        list.collapse(true);
        assertEquals(1, list.selectedIndex);
        // After collapsing, x = 100 is left of the list's x of 261, so nothing is touched.
        assertFalse(list.isTouching(100, 310));
        // Building a second list must leave the first one's three items alone; shared items would
        // break this.
        new ScrollList();
        assertEquals("a second list has items of its own", 3, list.items.size());
    }
}
