package se.melravo.aifiswipeapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

/**
 Helps making stacks.
 */
class StackBoard {
  /**
   Maximum width of stack.
   */
  private static final int maxWidth = 20;
  /**
   Maximum height of stack.
   */
  private static final int maxHeight = 500;
  /**
   Stack patterns.
   */
  private static final StackPattern patterns[] = new StackPattern[21];
  /**
   Context for resource access.
   */
  private Context context;
  /**
   Notes for individual cells for the current stack.
   */
  private static ArrayList<CellNote> notes;
  /**
   The width of the current stack.
   */
  int width;
  /**
   The height of the current stack.
   */
  int height;
  /**
   Cells for current stack.
   */
  private int cells[];
  /**
   X position of the current stack cursor, based at 0.
   */
  int cursorX;
  /**
   Y position of the current stack cursor, based at 0.
   */
  int cursorY;

  /**
   Constructs a stack helper object that helps manage stacks.
   */
  StackBoard(Context context) {
    // The pattern table is rebuilt on every construction. Each pattern string lists rows top row
    // first, left to right, so its length must be width * height. Table order matters:
    // getPatternName returns the first match.
    String p = context.getString(R.string.stackPatternSolo);
    this.context = context;
    patterns[0] = new StackPattern(p, 1, 1, "1");
    patterns[1] =
        new StackPattern(context.getString(R.string.stackPatternHoldingHands), 2, 1, "11");
    patterns[2] =
        new StackPattern(context.getString(R.string.stackPatternSoundbar), 3, 1, "111");
    patterns[3] =
        new StackPattern(context.getString(R.string.stackPatternFourSoundbar), 4, 1, "1111");
    patterns[4] = new StackPattern(context.getString(R.string.stackPatternHouse), 1, 2, "11");
    patterns[5] = new StackPattern(context.getString(R.string.stackPatternTower), 1, 3, "111");
    patterns[6] =
        new StackPattern(context.getString(R.string.stackPatternLighthouse), 1, 6, "111111");
    patterns[7] =
        new StackPattern(context.getString(R.string.stackPatternDoubleSoundbar), 3, 2, "111111");
    patterns[8] =
        new StackPattern(context.getString(R.string.stackPatternDoubleTower), 2, 3, "111111");
    patterns[9] =
        new StackPattern(context.getString(R.string.stackPatternUpsideT), 3, 4, "010010010111");
    patterns[10] = new StackPattern(context.getString(R.string.stackPatternWall), 2, 2, "1111");
    patterns[11] =
        new StackPattern(context.getString(R.string.stackPatternMansion), 3, 3, "101111111");
    patterns[12] =
        new StackPattern(context.getString(R.string.stackPatternCastle), 5, 3, "101011111111111");
    patterns[13] = new StackPattern(context.getString(R.string.stackPatternGreatWall), 6, 3,
                                    "111111111111111111");
    patterns[14] =
        new StackPattern(context.getString(R.string.stackPatternTinyPyramid), 3, 2, "010111");
    patterns[15] =
        new StackPattern(context.getString(R.string.stackPatternChefrenPyramid), 5, 3,
                         "001000111011111");
    patterns[16] = new StackPattern(context.getString(R.string.stackPatternCheopsPyramid), 7, 4,
                                    "0001000001110001111101111111");
    patterns[17] =
        new StackPattern(context.getString(R.string.stackPatternQuarterCircle), 5, 1,
                         "11111");
    patterns[18] =
        new StackPattern(context.getString(R.string.stackPatternMiniMansion), 3, 2, "101111");
    patterns[19] =
        new StackPattern(context.getString(R.string.stackPatternHalfCircle), 10, 1,
                         "1111111111");
    patterns[20] = new StackPattern(context.getString(R.string.stackPatternFullCircle), 20, 1,
                                    "11111111111111111111");
    width = 1;
    height = 1;
    cells = new int[width * height];
    cells[0] = 0;
    // notes is static, so constructing a board replaces the note list that every instance shares.
    notes = new ArrayList<>();
    cursorX = 0;
    cursorY = 0;
  }

  /**
   Copies the cells of the current stack that fit into a new cell array.
   */
  private void copyCells(int cells2[], int width2, int height2) {
    int i, j;
    // Only the overlapping rectangle is copied. Example: going from 3x2 to 2x4 copies the 2x2
    // block at the bottom-left. Cell (1,1) moves from index 1*3+1=4 to index 1*2+1=3.
    int w = (width < width2 ? width : width2);
    int h = (height < height2 ? height : height2);
    for (i = 0; i < w; i++) {
      for (j = 0; j < h; j++) {
        cells2[j * width2 + i] = cells[j * width + i];
      }
    }
  }

  /**
   Checks whether the current stack matches a stack pattern.
   */
  private boolean matchesPattern(int no) {
    // The size must match exactly, so a smaller stack never matches part of a larger pattern.
    if (width != patterns[no].width || height != patterns[no].height) {
      return false;
    }
    for (int y = 0; y < height; y++) {
      // Physical row 0 is the bottom, while pattern row 0 is the top. With height 4, physical row
      // 0 is compared with pattern row 3.
      int fy = flipRow(y);
      for (int x = 0; x < width; x++) {
        if (cells[y * width + x] > 0) {
          // Any non-zero cell value counts as filled, including flag-only or power-only cells.
          if (patterns[no].pattern.charAt(fy * width + x) != '1') {
            return false;
          }
        }
        else {
          if (patterns[no].pattern.charAt(fy * width + x) != '0') {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   Finds the physical (vertical) row for a unflipped (look from outside) row.
   */
  private int flipRow(int row) {
    // Example: with height 3, rows 0,1,2 map to 2,1,0. Cursor rows use the view order and cells
    // use the physical order.
    return height - 1 - row;
  }

  /**
   Finds the note for a cell.
   */
  private CellNote findNote(int x, int y) {
    for (Iterator<CellNote> iter = notes.iterator(); iter.hasNext();) {
      CellNote note = iter.next();
      if (note.x == x && note.y == y) {
        return note;
      }
    }
    return null;
  }

  /**
   Resets the stack board.
   */
  void reset() {
    resize(1, 1);
    cells[0] = 0;
    cursorX = 0;
    cursorY = 0;
    notes.clear();
  }

  /**
   Marks a cell on the board as a filled cell.
   */
  void markFilled(int x, int y) {
    // x outside 0..maxWidth-1 and y outside 0..100 are ignored. Otherwise the board grows to
    // include the cell and bit 0 (filled) is set.
    if (!(x < 0 || x > maxWidth - 1 || y < 0 || y > 100)) {
      if (x > width - 1) {
        resize(x + 1, height);
      }
      if (y > height - 1) {
        resize(width, y + 1);
      }
      cells[y * width + x] |= 1;
    }
  }

  /**
   Clears all cells in a cell array.
   */
  private void clearCells(int cells2[], int width2, int height2) {
    int i, j;
    for (i = 0; i < width2; i++) {
      for (j = 0; j < height2; j++) {
        cells2[j * width2 + i] = 0;
      }
    }
  }

  /**
   Sets a value for a cell in the stack.
   */
  void setCellState(int power, int low, int x, int y) {
    // This may grow the board first, so the bounds check below uses the new size.
    markFilled(x, y);
    if (!(x < 0 || x > width - 1 || y < 0 || y > height - 1)) {
      if (low == 1) {
        cells[y * width + x] |= 0x10;
      }
      else {
        // Clears the low flag (bit 4), which hasHeightFlag, computeHeight and getCategory read.
        cells[y * width + x] &= 0xffffef;
      }
      // Masking with 0xfb drops the visited bit and every bit from 8 up. This removes any earlier
      // power before the new one is ORed in, while filled, edge, special and low are kept.
      cells[y * width + x] &= 0xfb;
      // Power is stored from bit 8 up, and readers recover it with >> 8.
      cells[y * width + x] |= (power << 8);
    }
  }

  /**
   Resizes the stack, keeping the cells that still fit.
   */
  private void resize(int width, int height) {
    // Width is clamped to 1..maxWidth and height to 1..maxHeight before comparing with the current
    // size.
    if (width < 1) {
      width = 1;
    }
    if (height < 1) {
      height = 1;
    }
    if (width > maxWidth) {
      width = maxWidth;
    }
    if (height > maxHeight) {
      height = maxHeight;
    }
    // No reallocation happens if the clamped size is unchanged.
    if (width == this.width && height == this.height) {
      return;
    }
    int cells2[] = new int[width * height];
    clearCells(cells2, width, height);
    copyCells(cells2, width, height);
    this.width = width;
    this.height = height;
    cells = cells2;
    // The cursor is pulled back inside the board when it shrinks.
    if (cursorX >= this.width) {
      cursorX = this.width - 1;
    }
    if (cursorY >= this.height) {
      cursorY = this.height - 1;
    }
  }

  /**
   Sets the note for a cell.
   */
  void setNote(int x, int y, String note) {
    CellNote cell = findNote(x, y);
    if (cell == null) {
      cell = new CellNote();
      cell.x = x;
      cell.y = y;
      notes.add(cell);
    }
    cell.note = note;
  }

  /**
   Returns value of a cell on the board.
   */
  int getCell(int x, int y) {
    // Reads outside the board return 0, so callers treat them as empty cells.
    if (x < 0 || x > width - 1 || y < 0 || y > height - 1) {
      return 0;
    }
    else {
      return cells[y * width + x];
    }
  }

  /**
   Clears all visited marks on the cells.
   */
  void clearMarkFlags() {
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        cells[y * width + x] &= 0xfffffb;
      }
    }
  }

  /**
   Get the note that is saved for the cell at the cursor.
   */
  String getCurrentNote() {
    // Notes are keyed by physical row, while cursorY is a view row, so the row is flipped.
    CellNote cell = findNote(cursorX, flipRow(cursorY));
    if (cell == null) {
      return "";
    }
    return cell.note;
  }

  /**
   Marks a cell on the board as filled and also visited.
   */
  void markVisited(int x, int y) {
    markFilled(x, y);
    if (!(x < 0 || x > width - 1 || y < 0 || y > height - 1)) {
      cells[y * width + x] |= 4;
    }
  }

  /**
   Checks whether the note is empty.
   */
  boolean isCurrentNoteEmpty() {
    CellNote cell = findNote(cursorX, flipRow(cursorY));
    // A note set to the empty string counts as empty, the same as no note.
    if (cell == null || cell.note.length() <= 0) {
      return true;
    }
    return false;
  }

  /**
   Determines whether a cell is a low cell.
   */
  boolean hasHeightFlag(int x, int y) {
    if ((getCell(x, y) & 0x10) > 0) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   Checks which pickup pattern that is used for the current stack.
   */
  String getPatternName() {
    // Returns the first pattern in table order whose size and cells match.
    for (int i = 0; i < patterns.length; i++) {
      if (matchesPattern(i)) {
        return patterns[i].name;
      }
    }
    return context.getString(R.string.stackPatternUnknown);
  }

  /**
   Checks whether a cell has been visited.
   */
  boolean isVisited(int x, int y) {
    if ((getCell(x, y) & 4) > 0) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   Computes the height of a cell on the stack.
   */
  int computeHeight(int x, int y) {
    int pickupValue = getCell(x, y);
    // Power bands depend on the low flag (bit 4). Each band maps linearly onto a height range and
    // is clamped. Results are truncated toward zero by the int cast.
    int power = pickupValue >> 8;
    double height;
    if ((pickupValue & 0x10) > 0) {
      // With the low flag, 1959, 2285, 2546 and 2677 map to 0, 10, 20 and 70, and the last band
      // reaches 100 after 16 more steps. Example: 2611 gives 20+50*65/131, about 44.8, returned as
      // 44.
      if (power <= 2677) {
        if (power > 2546) {
          height = 20.0 + 50.0 * ((double) (power - 2546)) / 131.0;
          if (height > 70.0) {
            height = 70.0;
          }
        }
        else if (power > 2285) {
          height = 10.0 + 10.0 * ((double) (power - 2285)) / 261.0;
          if (height > 20.0) {
            height = 20.0;
          }
        }
        else {
          height = 10.0 * ((double) (power - 1959)) / 326.0;
          if (height > 10.0) {
            height = 10.0;
          }
          if (height < 0.0) {
            height = 0.0;
          }
        }
      }
      else {
        height = 70.0 + 30.0 * ((double) (power - 2677)) / 16.0;
        if (height > 100.0) {
          height = 100.0;
        }
      }
    }
    else {
      // Without the low flag, 1959, 2122, 2285 and 2644 map to 0, 10, 20 and 70. Example: 2465
      // gives 20+50*180/359, about 45.07, returned as 45. Above 2644, every 44.1 steps add 30.
      if (power <= 2644) {
        if (power > 2285) {
          height = 20.0 + 50.0 * ((double) (power - 2285)) / 359.0;
          if (height > 70.0) {
            height = 70.0;
          }
        }
        else if (power > 2122) {
          height = 10.0 + 10.0 * ((double) (power - 2122)) / 163.0;
          if (height > 20.0) {
            height = 20.0;
          }
        }
        else {
          height = 10.0 * ((double) (power - 1959)) / 163.0;
          if (height > 10.0) {
            height = 10.0;
          }
          if (height < 0.0) {
            height = 0.0;
          }
        }
      }
      else {
        height = 70.0 + 30.0 * ((double) (power - 2644)) / (49.0 * 0.9);
        if (height > 100.0) {
          height = 100.0;
        }
      }
    }
    return (int) height;
  }

  /**
   Moves the cursor upwards skipping empty cells.
   */
  boolean moveCursorUp() {
    // Returns true when the top edge is reached or no non-empty cell is found within height steps.
    // Returns false when it stops on a non-empty cell.
    for (int i = 0; i < height; i++) {
      cursorY--;
      if (cursorY < 0) {
        cursorY = 0;
        return true;
      }
      else if (getCell(cursorX, flipRow(cursorY)) != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   Determines stack height category for a cell.
   */
  int getCategory(int x, int y) {
    // The category thresholds are the same as the band edges in computeHeight. Category 0 is the
    // highest band and 4 is below 1959.
    int value = getCell(x, y) >> 8;
    if (hasHeightFlag(x, y)) {
      if (value >= 2677) {
        return 0;
      }
      else if (value < 2677 && value >= 2546) {
        return 1;
      }
      else if (value < 2546 && value >= 2285) {
        return 2;
      }
      else if (value < 2285 && value >= 1959) {
        return 3;
      }
      else {
        return 4;
      }
    }
    else {
      if (value >= 2644) {
        return 0;
      }
      else if (value < 2644 && value >= 2285) {
        return 1;
      }
      else if (value < 2285 && value >= 2122) {
        return 2;
      }
      else if (value < 2122 && value >= 1959) {
        return 3;
      }
      else {
        return 4;
      }
    }
  }

  /**
   Moves the cursor downwards and skips empty cells.
   */
  boolean moveCursorDown() {
    // Same as moveCursorUp, toward the bottom edge: true on edge or nothing found, false on a
    // stop.
    for (int i = 0; i < height; i++) {
      cursorY++;
      if (cursorY >= height) {
        cursorY = height - 1;
        return true;
      }
      else if (getCell(cursorX, flipRow(cursorY)) != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   Moves the cursor leftwards and skips empty cells.
   */
  void moveCursorLeft() {
    // Wraps around horizontally. width + 1 steps let it come back to the start cell when that is
    // the only non-empty one in the row.
    for (int i = 0; i <= width; i++) {
      cursorX--;
      if (cursorX < 0) {
        cursorX = width - 1;
      }
      // A cell counts as non-empty if any bit is set, whether flag, power or filled.
      if (getCell(cursorX, flipRow(cursorY)) != 0) {
        break;
      }
    }
  }

  /**
   Marks a cell on the board as at edge.
   */
  void markEdge(int x, int y) {
    markFilled(x, y);
    if (!(x < 0 || x > width - 1 || y < 0 || y > height - 1)) {
      cells[y * width + x] |= 2;
    }
  }

  /**
   Moves the cursor rightwards and skips empty cells.
   */
  void moveCursorRight() {
    for (int i = 0; i <= width; i++) {
      cursorX++;
      if (cursorX >= width) {
        cursorX = 0;
      }
      if (getCell(cursorX, flipRow(cursorY)) != 0) {
        break;
      }
    }
  }

  /**
   Marks a cell on the board as special which means it marks a cell as key.
   */
  void markSpecial(int x, int y) {
    markFilled(x, y);
    if (!(x < 0 || x > width - 1 || y < 0 || y > height - 1)) {
      cells[y * width + x] |= 8;
    }
  }

  /**
   Moves cursor leftwards until it hits a filled space or has circled the board.
   */
  void skipEmptyLeft() {
    // Stays put if the current cell is non-empty. Otherwise it tries at most width positions,
    // wrapping left.
    for (int i = 0; i < width; i++) {
      if (getCell(cursorX, flipRow(cursorY)) != 0) {
        break;
      }
      cursorX--;
      if (cursorX < 0) {
        cursorX = width - 1;
      }
    }
  }

  /**
   Unmarks a key cell.
   */
  void clearSpecial(int x, int y) {
    markFilled(x, y);
    if (!(x < 0 || x > width - 1 || y < 0 || y > height - 1)) {
      // Clears only bit 3 (special), leaving filled, edge, visited and low set.
      cells[y * width + x] &= 0xfffff7;
    }
  }

  /**
   Returns the note for a cell on the board.
   */
  String getNote(int x, int y) {
    CellNote cell = findNote(x, y);
    return cell == null ? "" : cell.note;
  }

  /**
   * x and y are physical board coordinates, with row 0 at the bottom.
   */
  private class CellNote {
    int x;
    int y;
    String note;
  }

  private class StackPattern {
    String name;
    int width;
    int height;
    String pattern;

    StackPattern(String name, int width, int height, String pattern) {
      this.name = name;
      this.width = width;
      this.height = height;
      this.pattern = pattern;
    }
  }
}
