/*
 * Keeps the app's copy of a connected device's state and converts between that state and text
 * commands of the form "<opcode>_<args>". Incoming messages go through parseCommand, which parses
 * integer arguments and either stores them in fields or passes them on to the LedDisplay queue,
 * the StackBoard grid or the ProgramRunner report sections. The remaining methods build outgoing
 * commands and hand them to the command queue on AifiApplication.gattConnection. The ready flag is
 * cleared by reset and set by parseCommand, and it gates setVolume, setUnitName and
 * getDisplayTitle. Unit names are stored without the "aiFi" prefix and shown with it through
 * withPrefix.
 */
package se.melravo.aifiswipeapp;

import android.content.Context;
import android.graphics.Color;

class DeviceController {

    /**
     * Fallback for getDisplayTitle when unitName is empty; this class only ever sets it to "" in
     * reset.
     */
    String title;
    String unitName;
    // Header of the new-version screen, from the version that opcode 23 reports.
    String newVersionTitle = "";

    /**
     * Home cell, set by opcode 14 and compared with posX/posY in isAtHome.
     */
    private int homeX;
    private int homeY;
    /**
     * Current cell, set by opcode 3, which also marks that cell filled on the grid.
     */
    int posX;
    int posY;
    /**
     * Target cell and source type come from opcode 13. A -1 in either coordinate means there is no
     * target, and the accessors then fall back to cell 0,0. Note that reset sets 0, not -1.
     */
    int targetX;
    int targetY;
    int sourceType;
    /**
     * Set to -1 by reset, then changed by opcode 54 or by setPowerSave.
     */
    int powerSave;

    /**
     * Hue in degrees, defaulting to 120 after reset; setHue stores the truncated hue from
     * Color.RGBToHSV.
     */
    int hue;
    int amount;
    private int stackHue;
    private int secondarySpeed;
    /**
     * Held in 0..100 when written through setVolume, but opcode 0 stores whatever value the device
     * reports.
     */
    int volume;
    private int speedLevel;

    /**
     * Colour and intensity presets get fixed defaults in the constructor and are not changed
     * anywhere in this class.
     */
    int colorPreset1;
    int colorPreset2;
    int colorPreset3;
    int versionMajor;
    int versionMinor;
    int versionPatch;

    /**
     * Opcode 5 sets this only when its argument is exactly 1, so any other number gives false;
     * reset sets it to true.
     */
    boolean inQueue;
    boolean ready;
    boolean autoNext;

    /**
     * Created once in the constructor; reset and clearAll clear their contents but never replace
     * these objects.
     */
    LedDisplay queue;
    StackBoard grid;
    ProgramRunner report;

    int intensityPreset1;
    int intensityPreset2;
    int intensityPreset3;

    /**
     * A count above 0 means party mode. Opcode 22 sets it and clearAll zeroes it, but reset leaves
     * it alone.
     */
    private int partyCount;
    private boolean suspended;
    private int savedVolume;

    DeviceController(Context context) {
        this.colorPreset1 = Color.RED;
        this.colorPreset2 = Color.GREEN;
        this.colorPreset3 = Color.BLUE;

        this.intensityPreset1 = 100;
        this.intensityPreset2 = 100;
        this.intensityPreset3 = 100;

        this.partyCount = 0;

        this.suspended = false;
        this.savedVolume = 0;

        this.queue = new LedDisplay(context);
        this.grid = new StackBoard(context);
        this.report = new ProgramRunner();

        // Runs last because reset calls into queue, grid and report, which must already exist.
        this.reset();
    }

    // Applies a message of the form "<opcode>_<args>"; returns the opcode, or -1 if it is not handled.
    int parseCommand(String command) {
        // Any message, even a malformed or unhandled one, marks the device ready, which unlocks
        // setVolume, setUnitName and getDisplayTitle.
        ready = true;
        // Only the first underscore separates the opcode, so "7_2_3_Lamp" gives opcode "7" and arg
        // "2_3_Lamp".
        int argStart = command.indexOf('_');
        if (argStart == -1) {
            return -1;
        }
        String opcode = command.substring(0, argStart);
        String arg = command.substring(argStart + 1);
        int op = -1;
        try {
            op = Integer.parseInt(opcode);
        } catch (Exception e) {
            // op is still -1 here, so a non-numeric opcode such as "x_1" returns -1.
            return op;
        }

        switch (op) {
            case 0:
                volume = parseIntArgs(arg, 1)[0];
                break;
            case 1:
                int[] unit = parseIntArgs(arg, 2);
                grid.markFilled(unit[0], unit[1]);
                break;
            case 2:
            case 4:
            case 6:
            case 11:
            case 17:
            case 24:
            case 52:
                // These opcodes are accepted and returned without changing any state beyond ready.
                break;
            case 3:
                int[] pos = parseIntArgs(arg, 2);
                posX = pos[0];
                posY = pos[1];
                grid.markFilled(pos[0], pos[1]);
                break;
            case 5:
                // Parsing "16_1" or "5_1" gives true; "5_2" or an unparseable argument, which
                // parses as 0, gives false.
                inQueue = parseIntArgs(arg, 1)[0] == 1;
                break;
            case 7:
                int[] entryCell = parseIntArgs(arg, 2);
                // The cell comes from the first two ints and the name from the text after the last
                // underscore, with "aiFi" removed. For example, "7_2_3_aiFi Lamp" names cell 2,3
                // "Lamp". A name that itself contains an underscore keeps only its last piece.
                queue.setName(entryCell[0], entryCell[1], stripPrefix(lastSegment(arg)));
                break;
            case 8:
            case 35:
                // Opcodes 8 and 35 commit the pending entries and then request the queue again by
                // sending "8_0".
                queue.commitPending();
                requestQueue();
                break;
            case 9:
                hue = parseIntArgs(arg, 1)[0];
                break;
            case 10:
                amount = parseIntArgs(arg, 1)[0];
                break;
            case 12:
                unitName = stripPrefix(lastSegment(arg));
                break;
            case 13:
                // The third number becomes sourceType, so "13_4_1_2" targets cell 4,1 with source
                // type 2.
                int[] target = parseIntArgs(arg, 3);
                targetX = target[0];
                targetY = target[1];
                sourceType = target[2];
                break;
            case 14:
                int[] home = parseIntArgs(arg, 2);
                homeX = home[0];
                homeY = home[1];
                break;
            case 15:
                int[] edge = parseIntArgs(arg, 2);
                grid.markEdge(edge[0], edge[1]);
                break;
            case 16:
                autoNext = parseIntArgs(arg, 1)[0] == 1;
                break;
            case 18:
                int[] descriptionCell = parseIntArgs(arg, 2);
                queue.setDescription(descriptionCell[0], descriptionCell[1], lastSegment(arg));
                break;
            case 19:
                int[] detailCell = parseIntArgs(arg, 2);
                queue.setDetail(detailCell[0], detailCell[1], lastSegment(arg));
                break;
            case 20:
                int[] special = parseIntArgs(arg, 2);
                grid.markSpecial(special[0], special[1]);
                break;
            case 21:
                int[] notSpecial = parseIntArgs(arg, 2);
                grid.clearSpecial(notSpecial[0], notSpecial[1]);
                break;
            case 22:
                partyCount = parseIntArgs(arg, 1)[0];
                break;
            case 23:
                int[] version = parseIntArgs(arg, 3);
                versionMajor = version[0];
                versionMinor = version[1];
                versionPatch = version[2];
                // For example, "23_1_2_0" sets the header to "v1.2.0 -> v1.4.3".
                newVersionTitle = "v" + versionMajor + "." + versionMinor + "." + versionPatch + " -> v1.4.3";
                break;
            case 26:
                int[] challenge = parseIntArgs(arg, 1);
                // The shift binds tighter than the OR, so a challenge of 128 gives 16 | 171 = 187,
                // which goes out as "18_187" before confirmPairing is called.
                sendChallengeAnswer(challenge[0] >> 3 | 171);
                AifiApplication.deviceManager.confirmPairing();
                break;
            case 27:
                speedLevel = parseIntArgs(arg, 1)[0];
                break;
            case 28:
                int[] visited = parseIntArgs(arg, 2);
                grid.markVisited(visited[0], visited[1]);
                break;
            case 30:
                int[] battery = parseIntArgs(arg, 4);
                // The four numbers go unchanged to setCellState, with the first two taken as the
                // cell.
                grid.setCellState(battery[0], battery[1], battery[2], battery[3]);
                break;
            case 31:
                stackHue = parseIntArgs(arg, 1)[0];
                break;
            case 32:
                secondarySpeed = parseIntArgs(arg, 1)[0];
                break;
            case 33:
                int[] unitCell = parseIntArgs(arg, 2);
                grid.setNote(unitCell[0], unitCell[1], stripPrefix(lastSegment(arg)));
                break;
            case 34:
                int[] queueId = parseIntArgs(arg, 1);
                queue.addPending(queueId[0]);
                break;
            case 37:
                int[] cellPos = parseIntArgs(arg, 2);
                // Looks up the note that opcode 33 stored for this cell and passes it to the
                // report together with the coordinates.
                String name = grid.getNote(cellPos[0], cellPos[1]);
                report.setLocation(name, cellPos[0], cellPos[1]);
                break;
            case 38:
                int[] dimensions = parseIntArgs(arg, 3);
                // Three numbers set the stack dimensions in the report.
                report.stack.setDimensions(dimensions[0], dimensions[1], dimensions[2]);
                break;
            case 39:
                int[] software = parseIntArgs(arg, 4);
                report.versions.setSoftware(software[0], software[1], software[2], software[3]);
                break;
            case 40:
                int[] fixedBoot = parseIntArgs(arg, 2);
                report.versions.setFixedBoot(fixedBoot[0], fixedBoot[1]);
                break;
            case 41:
                int[] memories = parseIntArgs(arg, 1);
                report.nvm.setMemoriesUsed(memories[0]);
                break;
            case 42:
                // The whole argument string, underscores included, becomes the Bluetooth version.
                report.versions.setBluetooth(arg);
                break;
            case 43:
                int[] dspMain = parseIntArgs(arg, 2);
                report.dsp.setMain(dspMain[0], dspMain[1]);
                break;
            case 44:
                int[] dspMux = parseIntArgs(arg, 2);
                report.dsp.setMux(dspMux[0], dspMux[1]);
                break;
            case 45:
                int[] readings = parseIntArgs(arg, 3);
                report.battery.setReadings(readings[0], readings[1], readings[2]);
                break;
            case 46:
                int[] btState = parseIntArgs(arg, 1);
                report.bluetooth.setState(btState[0]);
                break;
            case 47:
                int[] ioFlags = parseIntArgs(arg, 1);
                report.audio.setIoFlags(ioFlags[0]);
                break;
            case 48:
                int[] controller = parseIntArgs(arg, 1);
                report.audio.setController(controller[0]);
                break;
            case 49:
                int[] router = parseIntArgs(arg, 2);
                report.audio.setRouter(router[0], router[1]);
                break;
            case 50:
                int[] neighbourFlags = parseIntArgs(arg, 2);
                report.neighbours.setFlags(neighbourFlags[0], neighbourFlags[1]);
                break;
            case 51:
                int[] id = parseIntArgs(arg, 1);
                report.unitId.setUnitId(id[0]);
                break;
            case 53:
                // Clears only the report sections; grid, queue and fields are untouched.
                report.clearAll();
                break;
            case 54:
                powerSave = parseIntArgs(arg, 1)[0];
                break;
            default:
                // Unknown numeric opcodes return -1, but ready has already been set at the start.
                return -1;
        }
        ready = true;
        return op;
    }

    // ─── Internal helpers ─────────────────────────────────────────────

    // Splits an underscore-separated argument string into the expected number of ints;
    // values that are missing or cannot be parsed stay 0.
    private int[] parseIntArgs(String input, int expected) {
        int[] values = new int[expected];
        for (int i = 0; i < expected; i++) {
            values[i] = 0;
        }

        int cursor = 0;
        if (expected > 1) {
            int field = 0;
            // Each of the first expected-1 fields needs a trailing underscore. Parsing stops at
            // the first missing separator or bad token, leaving the remaining fields 0, so "2_x_5"
            // with 3 expected gives [2,0,0].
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

        int sep = input.indexOf('_', cursor);
        // The last field takes text up to the next underscore or the end, so "2_3_Lamp" with 2
        // expected gives [2,3] and the name is ignored.
        String token = sep != -1 ? input.substring(cursor, sep) : input.substring(cursor);
        try {
            // An unparseable last token leaves 0, so "2_Lamp" with 2 expected gives [2,0].
            values[expected - 1] = Integer.parseInt(token);
        } catch (Exception ignored) {
        }
        return values;
    }

    private String stripPrefix(String text) {
        // Null, empty or unprefixed text is returned unchanged.
        if (text == null || text.length() <= 0 || !text.startsWith("aiFi")) {
            return text;
        }
        // Both "aiFi Lamp" and "aiFiLamp" become "Lamp".
        if (text.startsWith("aiFi ")) {
            return text.substring(5, text.length());
        }
        return text.substring(4, text.length());
    }

    private void sendChallengeAnswer(int mode) {
        // The computed answer goes out under opcode 18.
        AifiApplication.gattConnection.commandQueue.sendOrQueue("18_" + String.valueOf(mode));
    }

    private String lastSegment(String input) {
        int underscore = input.lastIndexOf('_');
        // Returns "" when there is no underscore or when the input ends with one; "2_3_Lamp" gives
        // "Lamp".
        return underscore == -1 ? "" : input.substring(underscore + 1);
    }

    // ─── State queries ────────────────────────────────────────────────

    private boolean hasNoTarget() {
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
        return partyCount > 0;
    }

    // The volume button asks that this unit becomes the source, so it is enabled while it is not.
    boolean isVolumeEnabled() {
        return !isAtTarget();
    }

    // ─── Display accessors ────────────────────────────────────────────

    String getTargetUnitName() {
        // Prefixed for display; an empty name stays empty because withPrefix leaves empty text
        // alone.
        return withPrefix(hasNoTarget() ? queue.getName(0, 0) : queue.getName(targetX, targetY));
    }

    String getTargetDescription() {
        return hasNoTarget() ? queue.getDescription(0, 0) : queue.getDescription(targetX, targetY);
    }

    String getTargetDetail() {
        return hasNoTarget() ? queue.getDetail(0, 0) : queue.getDetail(targetX, targetY);
    }

    String getDisplayTitle() {
        // The title stays empty until a command has been parsed, and a non-empty unitName takes
        // precedence over title.
        if (!ready) {
            return "";
        }
        // A null or empty unitName falls back to title.
        String resolved = unitName != null && unitName.length() > 0 ? unitName : title;
        return withPrefix(resolved);
    }

    // ─── Ready / reset ───────────────────────────────────────────────

    void reset() {
        // The device stays not ready until parseCommand runs again, and powerSave stays -1 until
        // opcode 54 or setPowerSave changes it.
        autoNext = false;
        speedLevel = 1;
        ready = false;
        title = "";
        homeX = 0;
        homeY = 0;
        posX = 0;
        posY = 0;
        hue = 120;
        amount = 50;
        stackHue = 120;
        secondarySpeed = 50;
        inQueue = true;
        unitName = "";
        sourceType = 5;
        targetX = 0;
        targetY = 0;
        volume = 0;
        versionMajor = 0;
        versionMinor = 0;
        versionPatch = 0;
        suspended = false;
        savedVolume = 0;
        powerSave = -1;
        // Queue entries are marked stale rather than removed.
        queue.markAllStale();
        grid.reset();
        report.reset();
    }

    // ─── Formatting ──────────────────────────────────────────────────

    String withPrefix(String text) {
        // "Lamp" becomes "aiFi Lamp", while "aiFiX", "" and null come back unchanged.
        return text != null && text.length() > 0 && !text.startsWith("aiFi") ? "aiFi " + text : text;
    }

    // ─── Colors ──────────────────────────────────────────────────────

    int getHueColor() {
        // Hue is read as degrees with full saturation and value, independent of the amount
        // field.
        float[] hsv = {0.0f, 1.0f, 1.0f};
        hsv[0] = (float) hue;
        return Color.HSVToColor(hsv);
    }

    int getStackColor() {
        // Uses the same full-saturation conversion as getHueColor, but for the hue from opcode 31.
        float[] hsv = {0.0f, 1.0f, 1.0f};
        hsv[0] = (float) stackHue;
        return Color.HSVToColor(hsv);
    }

    // ─── Gesture commands (always sent) ──────────────────────────────

    void sendTargetCell(int x, int y) {
        // The gesture senders below do not check ready; they queue their command at every call.
        AifiApplication.gattConnection.commandQueue.sendOrQueue("6_" + x + "_" + y);
    }

    void sendQueueId(int x) {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("23_" + x);
    }

    void requestUnitName(int x, int y) {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("9_" + x + "_" + y);
    }

    void sendHold(int min, int max) {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("24_" + min + "_" + max);
    }

    void requestSource() {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("7_0");
    }

    void toggleQueue() {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("1_0");
    }

    void toggleAutoNext() {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("11_0");
    }

    void sendNext() {
        if (hasNoTarget()) {
            // The target entry's texts, or cell 0,0's without a target, are cleared before the step
            // command is queued.
            queue.clearTexts(0, 0);
        } else {
            queue.clearTexts(targetX, targetY);
        }
        AifiApplication.gattConnection.commandQueue.sendOrQueue("12_0");
    }

    void sendPrevious() {
        if (hasNoTarget()) {
            queue.clearTexts(0, 0);
        } else {
            queue.clearTexts(targetX, targetY);
        }
        AifiApplication.gattConnection.commandQueue.sendOrQueue("13_0");
    }

    void requestQueue() {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("8_0");
    }

    void requestEvolve() {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("17_0");
    }

    void requestBatteryLevels() {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("20_0");
    }

    // ─── Setters ─────────────────────────────────────────────────────

    void setVolume(int value) {
        if (!ready) {
            return;
        }
        if (value < 0) {
            value = 0;
        }
        if (value > 0) {
            suspended = false;
        }
        // The value is clamped to 0..100, so 150 sends "0_100". Nothing is sent when the clamped
        // value equals the current volume.
        int clamped = value > 100 ? 100 : value;
        if (volume != clamped) {
            volume = clamped;
            AifiApplication.gattConnection.commandQueue.sendOrQueue("0_" + String.valueOf(clamped));
        }
    }

    void setHue(int color, boolean force) {
        float[] hsv = new float[3];
        // Only the RGB bytes are used and alpha is ignored. Pure red gives hue 0 and pure green
        // gives 120, truncated to an int.
        Color.RGBToHSV((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, hsv);
        int previous = hue;
        hue = Float.valueOf(hsv[0]).intValue();
        // With force the command goes through sendOrQueue even when the hue is unchanged;
        // otherwise it goes through trySend, and only when the hue has changed.
        if (force) {
            AifiApplication.gattConnection.commandQueue.sendOrQueue("2_" + String.valueOf(hue));
        } else if (hue != previous) {
            AifiApplication.gattConnection.commandQueue.trySend("2_" + String.valueOf(hue));
        }
    }

    void setAmount(int value, boolean force) {
        int previous = amount;
        // The amount is stored as given, with no range check, and the comparison uses the value
        // from before this call.
        amount = value;
        if (force) {
            AifiApplication.gattConnection.commandQueue.sendOrQueue("3_" + String.valueOf(amount));
        } else if (amount != previous) {
            AifiApplication.gattConnection.commandQueue.trySend("3_" + String.valueOf(amount));
        }
    }

    void setUnitName(String text) {
        // A null text would throw here. The unitName is stored and compared without the "aiFi"
        // prefix, so "aiFi Lamp" and "Lamp" count as the same unitName.
        if (!ready || text.length() <= 0) {
            return;
        }
        String cleaned = stripPrefix(text);
        if (!cleaned.equals(unitName)) {
            unitName = cleaned;
            AifiApplication.gattConnection.commandQueue.sendOrQueue("14_" + cleaned);
        }
    }

    void setPowerSave(int value) {
        // Unlike the other setters, this one sends even when the value is unchanged and does not
        // check ready.
        powerSave = value;
        AifiApplication.gattConnection.commandQueue.sendOrQueue("28_" + value);
    }

    // ─── Batch operations ────────────────────────────────────────────

    void clearAll() {
        // Resets queue and grid but not report or the other fields that reset() covers.
        queue.markAllStale();
        grid.reset();
        partyCount = 0;
        // The local reset is done first, and then "4_0" is queued.
        AifiApplication.gattConnection.commandQueue.sendOrQueue("4_0");
    }

    void requestUnitReport(int x, int y) {
        // Rows are counted from the other end: with grid.height 8, y 0 is sent as row 7. The
        // report sections are cleared before the two commands are queued, 26 then 27.
        int row = (grid.height - 1) - y;
        // This clears the report on AifiApplication.deviceController, not this instance's report
        // field.
        AifiApplication.deviceController.report.clearAll();
        AifiApplication.gattConnection.commandQueue.sendOrQueue("26_" + x + "_" + row);
        AifiApplication.gattConnection.commandQueue.sendOrQueue("27_0");
    }

    void blinkUnit(int x, int y) {
        AifiApplication.gattConnection.commandQueue.sendOrQueue("16_" + x + "_" + y);
    }

    // ─── Suspend / resume ────────────────────────────────────────────

    void suspend() {
        // The volume is saved before being zeroed, and suspended is set first so that
        // setVolume(0) leaves it set. If the device is not ready, nothing is sent but the
        // state still counts as suspended.
        if (!suspended) {
            savedVolume = volume;
            suspended = true;
            // Because suspended is already true, setVolume(0) does not clear it; a later positive
            // setVolume call would.
            setVolume(0);
        }
    }

    void resume() {
        // Suspended is cleared before restoring, and a saved volume of 0 sends nothing.
        if (suspended) {
            suspended = false;
            // This restores the volume saved at suspend, even if the volume was changed while
            // suspended.
            setVolume(savedVolume);
        }
    }
}
