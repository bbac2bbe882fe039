package se.melravo.aifiswipeapp;

import android.content.Context;
import android.graphics.Color;

class DeviceController {

    String title;
    String label;
    // Header of the new-version screen, from the version that opcode 23 reports.
    String newVersionTitle = "";

    private int homeX;
    private int homeY;
    int posX;
    int posY;
    int targetX;
    int targetY;
    int interval;
    int status;

    int hue;
    int saturation;
    private int secondaryHue;
    private int secondarySpeed;
    int brightness;
    private int speedLevel;

    int redColor;
    int greenColor;
    int blueColor;
    int bgRed;
    int bgGreen;
    int bgBlue;

    boolean powered;
    boolean ready;
    boolean autoMode;

    LedDisplay display;
    StackBoard effects;
    ProgramRunner program;

    int levelX;
    int levelY;
    int levelZ;

    private int counter;
    private boolean suspended;
    private int savedBrightness;

    DeviceController(Context context) {
        this.redColor   = Color.RED;
        this.greenColor = Color.GREEN;
        this.blueColor  = Color.BLUE;

        this.levelX = 100;
        this.levelY = 100;
        this.levelZ = 100;

        this.counter = 0;

        this.suspended = false;
        this.savedBrightness = 0;

        // The three collaborators must exist before reset() runs, because reset() also resets each
        // of them.
        this.display = new LedDisplay(context);
        this.effects = new StackBoard(context);
        this.program = new ProgramRunner();

        this.reset();
    }

    // Applies a message of the form "<opcode>_<args>"; returns the opcode, or -1 if it is not handled.
    int parseCommand(String command) {
        // Any message, even a malformed or unhandled one, marks the device ready, which unlocks
        // setBrightness, setLabel and getDisplayTitle.
        ready = true;
        int argStart = command.indexOf('_');
        // A message without an underscore, such as "5", carries no opcode and is rejected.
        if (argStart == -1) {
            return -1;
        }
        String opcode = command.substring(0, argStart);
        String arg = command.substring(argStart + 1);
        int op = -1;
        try {
            op = Integer.parseInt(opcode);
        } catch (Exception e) {
            return op;
        }

        switch (op) {
            case 0:
                brightness = parseIntArgs(arg, 1)[0];
                break;
            case 1:
                int[] pair = parseIntArgs(arg, 2);
                effects.markFilled(pair[0], pair[1]);
                break;
            case 2:
            case 4:
            case 6:
            case 11:
            case 17:
            case 24:
            // These opcodes are accepted and returned without changing any state.
            case 52:
                break;
            case 3:
                int[] pos = parseIntArgs(arg, 2);
                posX = pos[0];
                posY = pos[1];
                effects.markFilled(pos[0], pos[1]);
                break;
            case 5:
                powered = parseIntArgs(arg, 1)[0] == 1;
                break;
            case 7:
                int[] displayArgs = parseIntArgs(arg, 2);
                // The integers come from the first two fields and the name from the text after the
                // last underscore, so "3_4_aiFi Lamp" names cell 3,4 "Lamp". A name containing an
                // underscore keeps only its final part.
                display.setName(displayArgs[0], displayArgs[1], stripPrefix(lastSegment(arg)));
                break;
            case 8:
            case 35:
                display.commitPending();
                // Clearing is answered by sending the reset command back.
                sendReset();
                break;
            case 9:
                hue = parseIntArgs(arg, 1)[0];
                break;
            case 10:
                saturation = parseIntArgs(arg, 1)[0];
                break;
            case 12:
                label = stripPrefix(lastSegment(arg));
                break;
            case 13:
                int[] target = parseIntArgs(arg, 3);
                targetX = target[0];
                targetY = target[1];
                interval = target[2];
                break;
            case 14:
                int[] home = parseIntArgs(arg, 2);
                homeX = home[0];
                homeY = home[1];
                break;
            case 15:
                int[] levels = parseIntArgs(arg, 2);
                effects.markEdge(levels[0], levels[1]);
                break;
            case 16:
                autoMode = parseIntArgs(arg, 1)[0] == 1;
                break;
            case 18:
                int[] writePage = parseIntArgs(arg, 2);
                display.setDescription(writePage[0], writePage[1], lastSegment(arg));
                break;
            case 19:
                int[] readPage = parseIntArgs(arg, 2);
                display.setDetail(readPage[0], readPage[1], lastSegment(arg));
                break;
            case 20:
                int[] sync = parseIntArgs(arg, 2);
                effects.markSpecial(sync[0], sync[1]);
                break;
            case 21:
                int[] swatch = parseIntArgs(arg, 2);
                effects.clearSpecial(swatch[0], swatch[1]);
                break;
            case 22:
                counter = parseIntArgs(arg, 1)[0];
                break;
            case 23:
                int[] colors = parseIntArgs(arg, 3);
                bgRed = colors[0];
                bgGreen = colors[1];
                bgBlue = colors[2];
                newVersionTitle = "v" + bgRed + "." + bgGreen + "." + bgBlue + " -> v1.4.3";
                break;
            case 26:
                int[] zones = parseIntArgs(arg, 1);
                // Shift binds tighter than OR, so this is (zones >> 3) | 171; for example, 32
                // becomes 4 | 171 = 175.
                sendMode(zones[0] >> 3 | 171);
                AifiApplication.deviceManager.confirmPairing();
                break;
            case 27:
                speedLevel = parseIntArgs(arg, 1)[0];
                break;
            case 28:
                int[] range = parseIntArgs(arg, 2);
                effects.markVisited(range[0], range[1]);
                break;
            case 30:
                int[] region = parseIntArgs(arg, 4);
                effects.setCellState(region[0], region[1], region[2], region[3]);
                break;
            case 31:
                secondaryHue = parseIntArgs(arg, 1)[0];
                break;
            case 32:
                secondarySpeed = parseIntArgs(arg, 1)[0];
                break;
            case 33:
                int[] slot = parseIntArgs(arg, 2);
                effects.setNote(slot[0], slot[1], stripPrefix(lastSegment(arg)));
                break;
            case 34:
                int[] framesVal = parseIntArgs(arg, 1);
                display.addPending(framesVal[0]);
                break;
            case 37:
                int[] cellPos = parseIntArgs(arg, 2);
                String storedProgram = effects.getNote(cellPos[0], cellPos[1]);
                program.setLocation(storedProgram, cellPos[0], cellPos[1]);
                break;
            case 38:
                int[] fade = parseIntArgs(arg, 3);
                program.stack.setDimensions(fade[0], fade[1], fade[2]);
                break;
            case 39:
                int[] padding = parseIntArgs(arg, 4);
                program.versions.setSoftware(padding[0], padding[1], padding[2], padding[3]);
                break;
            case 40:
                int[] offset = parseIntArgs(arg, 2);
                program.versions.setFixedBoot(offset[0], offset[1]);
                break;
            case 41:
                int[] delay = parseIntArgs(arg, 1);
                program.nvm.setMemoriesUsed(delay[0]);
                break;
            case 42:
                // The whole argument string, underscores included, becomes the label.
                program.versions.setBluetooth(arg);
                break;
            case 43:
                int[] strobeCount = parseIntArgs(arg, 2);
                program.dsp.setMain(strobeCount[0], strobeCount[1]);
                break;
            case 44:
                int[] strobePhase = parseIntArgs(arg, 2);
                program.dsp.setMux(strobePhase[0], strobePhase[1]);
                break;
            case 45:
                int[] amp = parseIntArgs(arg, 3);
                program.battery.setReadings(amp[0], amp[1], amp[2]);
                break;
            case 46:
                int[] on = parseIntArgs(arg, 1);
                program.bluetooth.setState(on[0]);
                break;
            case 47:
                int[] spd = parseIntArgs(arg, 1);
                program.audio.setIoFlags(spd[0]);
                break;
            case 48:
                int[] dir = parseIntArgs(arg, 1);
                program.audio.setController(dir[0]);
                break;
            case 49:
                int[] dwell = parseIntArgs(arg, 2);
                program.audio.setRouter(dwell[0], dwell[1]);
                break;
            case 50:
                int[] pulse = parseIntArgs(arg, 2);
                program.neighbours.setFlags(pulse[0], pulse[1]);
                break;
            case 51:
                int[] step = parseIntArgs(arg, 1);
                program.unitId.setUnitId(step[0]);
                break;
            case 53:
                program.clearAll();
                break;
            case 54:
                status = parseIntArgs(arg, 1)[0];
                break;
            default:
                return -1;
        }
        ready = true;
        return op;
    }

    // ─── Internal helpers ─────────────────────────────────────────────

    // Splits an underscore-separated argument string into the expected number of ints;
    // values that are missing or cannot be parsed stay 0.
    private int[] parseIntArgs(String input, int expected) {
        // Fields are read left to right, and the first missing separator or unparsable field stops
        // parsing, leaving it and all later values 0. With 3 expected, "5_x_7" gives [5, 0, 0];
        // with 2 expected, "5" gives [0, 0] because no separator is found for the first field.
        int[] values = new int[expected];
        for (int i = 0; i < expected; i++) {
            values[i] = 0;
        }

        int cursor = 0;
        if (expected > 1) {
            int field = 0;
            while (field < expected - 1) {
                int sep = input.indexOf('_', cursor);
                if (sep == -1) {
                    return values;
                }
                String token = input.substring(cursor, sep);
                try {
                    values[field] = Integer.parseInt(token);
                    cursor = sep + 1;
                    field++;
                } catch (Exception e) {
                    return values;
                }
            }
        }

        // The last value ends at the next underscore if there is one, so extra trailing fields are
        // ignored: "1_2_3" with 2 expected gives [1, 2].
        int sep = input.indexOf('_', cursor);
        String token = sep != -1 ? input.substring(cursor, sep) : input.substring(cursor);
        try {
            values[expected - 1] = Integer.parseInt(token);
        } catch (Exception ignored) {
        }
        return values;
    }

    /**
     * Removes a leading "aiFi " or, failing that, "aiFi"; null and empty text come back unchanged.
     */
    private String stripPrefix(String text) {
        if (text == null || text.length() <= 0 || !text.startsWith("aiFi")) {
            return text;
        }
        if (text.startsWith("aiFi ")) {
            return text.substring(5, text.length());
        }
        return text.substring(4, text.length());
    }

    private void sendMode(int mode) {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("18_" + String.valueOf(mode));
    }

    /**
     * Returns "" when there is no underscore, otherwise the text after the last one.
     */
    private String lastSegment(String input) {
        int underscore = input.lastIndexOf('_');
        return underscore == -1 ? "" : input.substring(underscore + 1);
    }

    // ─── State queries ────────────────────────────────────────────────

    private boolean hasNoTarget() {
        // A -1 in either target coordinate means no target, and the name and description getters
        // then read cell 0,0. reset() sets the target to 0,0, not -1.
        return targetX == -1 || targetY == -1;
    }

    boolean isSuspended() {
        return suspended;
    }

    boolean isAtHome() {
        return posX == homeX && posY == homeY;
    }

    boolean isAtTarget() {
        return posX == targetX && posY == targetY;
    }

    boolean isPartyMode() {
        return counter > 0;
    }

    // The volume button asks that this unit becomes the source, so it is enabled while it is not.
    boolean isVolumeEnabled() {
        return !isAtTarget();
    }

    // ─── Display accessors ────────────────────────────────────────────

    String getLabelCurrent() {
        return withPrefix(hasNoTarget() ? display.getName(0, 0) : display.getName(targetX, targetY));
    }

    String getTargetName() {
        return hasNoTarget() ? display.getDescription(0, 0) : display.getDescription(targetX, targetY);
    }

    String getTargetDescription() {
        return hasNoTarget() ? display.getDetail(0, 0) : display.getDetail(targetX, targetY);
    }

    String getDisplayTitle() {
        // The title stays empty until a command has been parsed, and a non-empty label takes
        // precedence over title.
        if (!ready) {
            return "";
        }
        String resolved = label != null && label.length() > 0 ? label : title;
        return withPrefix(resolved);
    }

    // ─── Ready / reset ───────────────────────────────────────────────

    void reset() {
        // The device stays not ready until parseCommand runs again, and status stays -1 until
        // opcode 54 or setStatus changes it.
        autoMode = false;
        speedLevel = 1;
        ready = false;
        title = "";
        homeX = 0;
        homeY = 0;
        posX = 0;
        posY = 0;
        hue = 120;
        saturation = 50;
        secondaryHue = 120;
        secondarySpeed = 50;
        powered = true;
        label = "";
        interval = 5;
        targetX = 0;
        targetY = 0;
        brightness = 0;
        bgRed = 0;
        bgGreen = 0;
        bgBlue = 0;
        suspended = false;
        savedBrightness = 0;
        status = -1;
        display.markAllStale();
        effects.reset();
        program.reset();
    }

    // ─── Formatting ──────────────────────────────────────────────────

    String withPrefix(String text) {
        // Adds "aiFi " unless the text already starts with "aiFi"; "Lamp" becomes "aiFi Lamp", and
        // stripPrefix turns it back into "Lamp". Null and empty text pass through.
        return text != null && text.length() > 0 && !text.startsWith("aiFi") ? "aiFi " + text : text;
    }

    // ─── Colors ──────────────────────────────────────────────────────

    int getHueColor() {
        // Hue is read as degrees with full saturation and value, independent of the saturation
        // field.
        float[] hsv = {0.0f, 1.0f, 1.0f};
        hsv[0] = (float) hue;
        return Color.HSVToColor(hsv);
    }

    int getSecondaryColor() {
        float[] hsv = {0.0f, 1.0f, 1.0f};
        hsv[0] = (float) secondaryHue;
        return Color.HSVToColor(hsv);
    }

    // ─── Gesture commands (always sent) ──────────────────────────────

    void sendTargetCell(int x, int y) {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("6_" + x + "_" + y);
    }

    void sendSelection(int x) {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("23_" + x);
    }

    void sendCellCoordinate(int x, int y) {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("9_" + x + "_" + y);
    }

    void sendRange(int min, int max) {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("24_" + min + "_" + max);
    }

    void sendStart() {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("7_0");
    }

    void sendStop() {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("1_0");
    }

    void sendPause() {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("11_0");
    }

    void sendNext() {
        if (hasNoTarget()) {
            // The display is moved to the target cell, or to 0,0 without one, before the step
            // command is queued.
            display.clearTexts(0, 0);
        } else {
            display.clearTexts(targetX, targetY);
        }
        AifiApplication.gattConnection.commandQueue.sendOrQueue("12_0");
    }

    void sendPrevious() {
        if (hasNoTarget()) {
            display.clearTexts(0, 0);
        } else {
            display.clearTexts(targetX, targetY);
        }
        AifiApplication.gattConnection.commandQueue.sendOrQueue("13_0");
    }

    void sendReset() {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("8_0");
    }

    void sendAck() {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("17_0");
    }

    void sendSync() {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("20_0");
    }

    // ─── Setters ─────────────────────────────────────────────────────

    void setBrightness(int value) {
        // Changes are ignored until a parsed command has made the device ready.
        if (!ready) {
            return;
        }
        if (value < 0) {
            value = 0;
        }
        // Any positive value ends a suspension, while zero does not, which suspend() relies on.
        if (value > 0) {
            suspended = false;
        }
        // The value is clamped to 0..100, so 150 sends "0_100". Nothing is sent when the clamped
        // value equals the current brightness.
        int clamped = value > 100 ? 100 : value;
        if (brightness != clamped) {
            brightness = clamped;
            AifiApplication.gattConnection.commandQueue.sendOrQueue("0_" + String.valueOf(clamped));
        }
    }

    /**
     * Takes a packed RGB color, ignoring alpha, and keeps only its hue truncated to whole degrees
     * (0..359). A forced update always goes through sendOrQueue; otherwise only a changed hue is
     * passed to trySend.
     */
    void setHue(int color, boolean force) {
        float[] hsv = new float[3];
        Color.RGBToHSV((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, hsv);
        int previous = hue;
        hue = Float.valueOf(hsv[0]).intValue();
        if (force) {
            AifiApplication.gattConnection.commandQueue.sendOrQueue("2_" + String.valueOf(hue));
        } else if (hue != previous) {
            AifiApplication.gattConnection.commandQueue.trySend("2_" + String.valueOf(hue));
        }
    }

    /**
     * Same sending rule as setHue. The value is stored without range checks.
     */
    void setAmount(int value, boolean force) {
        int previous = saturation;
        saturation = value;
        if (force) {
            AifiApplication.gattConnection.commandQueue.sendOrQueue("3_" + String.valueOf(saturation));
        } else if (saturation != previous) {
            AifiApplication.gattConnection.commandQueue.trySend("3_" + String.valueOf(saturation));
        }
    }

    void setLabel(String text) {
        // A null text would throw here. The label is stored and compared without the "aiFi"
        // prefix, so "aiFi Lamp" and "Lamp" count as the same label.
        if (!ready || text.length() <= 0) {
            return;
        }
        String cleaned = stripPrefix(text);
        if (!cleaned.equals(label)) {
            label = cleaned;
            AifiApplication.gattConnection.commandQueue.sendOrQueue("14_" + cleaned);
        }
    }

    void setStatus(int value) {
        status = value;
        AifiApplication.gattConnection.commandQueue.sendOrQueue("28_" + value);
    }

    // ─── Batch operations ────────────────────────────────────────────

    void clearAll() {
        // Resets display and effects but not program or the other fields that reset() covers.
        display.markAllStale();
        effects.reset();
        counter = 0;
        AifiApplication.gattConnection.commandQueue.sendOrQueue("4_0");
    }

    void sendFrameInfo(int x, int y) {
        // Rows are counted from the other end: with effects.height 8, y 0 is sent as row 7. The
        // report sections are cleared before the two commands are queued, 26 then 27.
        int row = (effects.height - 1) - y;
        AifiApplication.deviceController.program.clearAll();
        AifiApplication.gattConnection.commandQueue.sendOrQueue("26_" + x + "_" + row);
        AifiApplication.gattConnection.commandQueue.sendOrQueue("27_0");
    }

    void sendTouchPoint(int x, int y) {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("16_" + x + "_" + y);
    }

    // ─── Suspend / resume ────────────────────────────────────────────

    void suspend() {
        // Brightness is saved before being zeroed, and suspended is set first so that
        // setBrightness(0) leaves it set. If the device is not ready, nothing is sent but the
        // state still counts as suspended.
        if (!suspended) {
            savedBrightness = brightness;
            suspended = true;
            setBrightness(0);
        }
    }

    void resume() {
        // Suspended is cleared before restoring, and a saved brightness of 0 sends nothing.
        if (suspended) {
            suspended = false;
            setBrightness(savedBrightness);
        }
    }
}
