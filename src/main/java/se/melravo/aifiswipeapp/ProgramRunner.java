/*
 * Collects feedback fields from one unit into ten sub-records and renders them as a plain-text
 * report. Each record has a present flag that its setters raise and its clear lowers. The
 * constructor builds every record and then calls clearAll. buildReport returns an empty string
 * unless the location name is non-empty; otherwise each record appends itself in a fixed order,
 * and records whose present flag is false add nothing. The private append helpers turn raw codes
 * into labels, falling back to "Unknown (n)" for unlisted values.
 */
package se.melravo.aifiswipeapp;

//holds the feedback information from Units (battery status, DSP settings, etc)
// Information flags are raised when the specific feedback information is received
// and are reset by clearAll()
public class ProgramRunner {

    /**
     * Each record is created once and reused. Clearing only lowers its flags, so old values stay
     * in the fields until the matching setter overwrites them.
     */
    UnitLocation location;
    StackInfo stack;
    VersionInfo versions;
    NvmInfo nvm;
    DspInfo dsp;
    BatteryInfo battery;
    BluetoothInfo bluetooth;
    AudioInfo audio;
    NeighbourInfo neighbours;
    UnitId unitId;

    ProgramRunner(){
        location =  new UnitLocation();
        stack = new StackInfo();
        versions = new VersionInfo();
        nvm = new NvmInfo();
        dsp = new DspInfo();
        battery = new BatteryInfo();
        bluetooth = new BluetoothInfo();
        audio = new AudioInfo();
        neighbours = new NeighbourInfo();
        unitId = new UnitId();
        // Leaves every record marked absent, the same state clearAll restores between rounds.
        clearAll();
    }

    /**
     * Does nothing; lowering the record flags is done by clearAll.
     */
    void reset(){
        //nothing to do
    }

    /**
     * Delegates to location, which marks itself present; this name is what buildReport checks
     * before producing any output.
     */
    void setLocation(String unitName, int coordinateX, int coordinateY){
        location.setLocation(unitName, coordinateX, coordinateY);
    }

    void clearAll(){
        // Only present flags and the has flags are lowered. location keeps its name, so once any
        // name has been set, buildReport's check still passes after a clear, but the Name and
        // Coordinates lines are skipped until setLocation runs again.
        location.clear();
        stack.clear();
        versions.clear();
        nvm.clear();
        dsp.clear();
        battery.clear();
        bluetooth.clear();
        audio.clear();
        neighbours.clear();
        unitId.clear();
    }

    String buildReport() {
        //no unitname received => unit has not been contacted
        if (location.name.length() <= 0) {
            // name starts as "" and changes only in setLocation, so this tests whether setLocation
            // has ever run, not location.present.
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The order of these calls fixes the section order in the report: location and unit id
        // come first, and NVM comes last.
        location.appendTo(sb);
        unitId.appendTo(sb);
        stack.appendTo(sb);
        versions.appendTo(sb);
        audio.appendTo(sb);
        neighbours.appendTo(sb);
        battery.appendTo(sb);
        bluetooth.appendTo(sb);
        dsp.appendTo(sb);
        nvm.appendTo(sb);
        return sb.toString();
    }

    /**
     * Shared code table for the I/O input and the router source; codes outside 0-7 print as, for
     * example, "Unknown (9)".
     */
    private void appendInputSource(StringBuilder sb, int source){
        switch(source){
            case 0:
                sb.append("None");
                break;
            case 1:
                sb.append("Left");
                break;
            case 2:
                sb.append("Right");
                break;
            case 3:
                sb.append("Top");
                break;
            case 4:
                sb.append("Bottom");
                break;
            case 5:
                sb.append("Bluetooth (passive)");
                break;
            case 6:
                sb.append("Bluetooth (active)");
                break;
            case 7:
                sb.append("Line in");
                break;
            default:
                sb.append("Unknown ("+source+")");
                break;
        }
    }

    /**
     * Joins the set sides in left, right, top, bottom order with ", ". For example, right and
     * bottom give "Right, Bottom", and none set gives "None". listSep makes a comma appear only
     * after an earlier side has been written.
     */
    private void appendSides(StringBuilder sb, boolean left, boolean right, boolean top, boolean bottom){
        boolean listSep = false;
        if(!left && !right && !top && !bottom){
            sb.append("None");
        }
        if(left){
            sb.append("Left");
            listSep = true;
        }
        if(right){
            if(listSep) sb.append(", ");
            sb.append("Right");
            listSep = true;
        }
        if(top){
            if(listSep) sb.append(", ");
            sb.append("Top");
            listSep = true;
        }
        if(bottom){
            if(listSep) sb.append(", ");
            sb.append("Bottom");
        }
    }

    private void appendVoltage(StringBuilder sb, int rawAdc){
        // Raw readings of 0 or 1 print as "0 V" with no raw value in brackets.
        if(rawAdc <= 1){
            sb.append("0 V");
        } else {
            // Linear scale on which raw 4096 maps to about 12.55 V. Raw 2048 gives 6.2734 and
            // prints "6.27 V (2048)". String.format uses the default locale, so the decimal
            // separator follows the device.
            double voltage = 12.546731999999999 * (float) rawAdc / 4096.0;
            sb.append(String.format("%.2f V", voltage));
            sb.append(" ("+rawAdc+")");
        }
    }

    /**
     * Values outside 0-6 print as "Unknown (n)".
     */
    private void appendBluetoothState(StringBuilder sb, int btState){
        switch(btState){
            case 0:
                sb.append("Powered off");
                break;
            case 1:
                sb.append("Undetermined");
                break;
            case 2:
                sb.append("Idle");
                break;
            case 3:
                sb.append("Connectable");
                break;
            case 4:
                sb.append("Discoverable");
                break;
            case 5:
                sb.append("Audio Connected");
                break;
            case 6:
                sb.append("Fully Connected");
                break;
            default:
                sb.append("Unknown ("+btState+")");
        }
    }

    private void appendChargeState(StringBuilder sb, int flags) {
        // Only bits 0x20 and 0x40 are examined, so the four cases cover every masked result. For
        // example, flags 0x4D masks to 0x40 and prints "Charging".
        switch (flags & 0x60) {
            case 0:
                sb.append("Unknown");
                break;
            case 0x20:
                sb.append("Not charging");
                break;
            case 0x40:
                sb.append("Charging");
                break;
            case 0x60:
                sb.append("Suspend");
                break;
            default:
                break;

        }
    }

    private void appendOnOff(StringBuilder sb, int value) {
        // Any positive value reads as On, so bit tests such as flags & 0x08 can be passed in
        // directly; zero and negative values read as Off.
        if (value > 0) {
            sb.append("On");
        } else {
            sb.append("Off");
        }
    }

    private void appendChannelMode(StringBuilder sb, int value) {
        // Labels channel modes 0-2, joining the two sides with a spaced dash like the other paired
        // fields in the report; other values print as "Unknown (n)".
        switch (value) {
            case 0:
                sb.append("Left  -  Right");
                break;
            case 1:
                sb.append("Left  -  Left");
                break;
            case 2:
                sb.append("Right  -  Right");
                break;
            default:
                sb.append("Unknown (" + value + ")");
                break;
        }
    }

    /**
     * Used for the dynamic bass byte: 0, 1 and 2 print S, L and XL.
     */
    private void appendSize(StringBuilder sb, int value) {
        switch (value) {
            case 0:
                sb.append("S");
                break;
            case 1:
                sb.append("L");
                break;
            case 2:
                sb.append("XL");
                break;
            default:
                sb.append("Unknown (" + value + ")");
                break;
        }
    }

    /**
     * Called once each for muxA and muxB, which are printed as a pair.
     */
    private void appendMuxMode(StringBuilder sb, int value) {
        switch (value) {
            case 0:
                sb.append("Bypass LP");
                break;
            case 1:
                sb.append("Active LP");
                break;
            case 2:
                sb.append("Bypass Output");
                break;
            default:
                sb.append("Unknown (" + value + ")");
                break;
        }
    }


    /**
     * Name and cell coordinates of the unit. name starts as "" and clear does not reset it.
     */
    class UnitLocation{
        boolean present;
        String name = "";
        int coordinateX;
        int coordinateY;

        void clear() {
            present = false;
        }

        void setLocation(String unitName, int coordinateX, int coordinateY){
            present = true;
            name = unitName;
            this.coordinateX = coordinateX;
            this.coordinateY = coordinateY;
        }

        /**
         * Writes two lines, e.g. "Name: A" and "Coordinates: 2,3".
         */
        void appendTo(StringBuilder sb){
            if(!present) return;
            sb.append("Name: ");
            sb.append(name);
            sb.append("\n");
            sb.append("Coordinates: ");
            sb.append(coordinateX);
            sb.append(",");
            sb.append(coordinateY);
            sb.append("\n");
        }
    }

    class StackInfo {
        boolean present;
        int width;
        int height;
        int units;

        void clear(){
            present = false;
        }

        /**
         * The parameter order is count, width, height, which differs from the field order.
         */
        void setDimensions(int count, int w, int h){
            present = true;
            width = w;
            height = h;
            units = count;
        }

        void appendTo(StringBuilder sb){
            if(!present) return;
            sb.append("Stack (according to unit)");
            sb.append("\n");
            sb.append("    ");
            sb.append("Width: ");
            // Width and height are printed one higher than stored, so a stored 0 shows as 1; units
            // is printed as stored.
            sb.append(width+1);
            sb.append("\n");
            sb.append("    ");
            sb.append("Height: ");
            sb.append(height+1);
            sb.append("\n");
            sb.append("    ");
            sb.append("Units: ");
            sb.append(units);
            sb.append("\n");
        }
    }

    /**
     * Three parts arrive separately, each with its own has flag; present means at least one of
     * them was set since the last clear.
     */
    class VersionInfo{
        boolean present;
        boolean hasSoftware;
        boolean hasFixedBoot;
        boolean hasBluetooth;
        int softwareMajor;
        int softwareMinor;
        int softwarePatch;
        int softwareBuild;
        String bluetoothVersion;
        int fixedBoot;
        int revision;

        void clear(){
            present = false;
            hasSoftware = false;
            hasFixedBoot = false;
            hasBluetooth = false;
        }

        void setFixedBoot(int version, int rev){
            present = true;
            hasFixedBoot = true;
            fixedBoot = version;
            revision = rev;
        }

        void setSoftware(int major, int minor, int patch, int build){
            present = true;
            hasSoftware = true;
            softwareMajor = major;
            softwareMinor = minor;
            softwarePatch = patch;
            softwareBuild = build;
        }

        void setBluetooth(String version){
            present = true;
            hasBluetooth = true;
            bluetoothVersion = version;
        }

        void appendTo(StringBuilder sb){
            if(!present) return;
            sb.append("Versions");
            sb.append("\n");
            if(hasSoftware){
                sb.append("    ");
                sb.append("Software: ");
                sb.append(softwareMajor);
                sb.append(".");
                sb.append(softwareMinor);
                sb.append(".");
                sb.append(softwarePatch);
                sb.append(".");
                sb.append(softwareBuild);
                // The development marker depends on the fixed boot revision. It appears only once
                // setFixedBoot has also arrived with rev 0, whichever setter ran first.
                if(hasFixedBoot && revision == 0){
                    sb.append(" (development)");
                }
                sb.append("\n");
            }
            if(hasBluetooth){
                sb.append("    ");
                sb.append("Bluetooth: ");
                sb.append(bluetoothVersion);
                sb.append("\n");
            }
            if(hasFixedBoot){
                sb.append("    ");
                sb.append("FixedBoot: ");
                sb.append(fixedBoot);
                sb.append("\n");
            }
        }
    }

    class NvmInfo {
        boolean present;
        int memoriesUsed;

        void clear(){
            present = false;
        }

        void setMemoriesUsed(int usedCount){
            present = true;
            memoriesUsed = usedCount;
        }

        void appendTo(StringBuilder sb){
            if(!present) return;
            sb.append("Number of NVM memories used: ");
            sb.append(memoriesUsed);
            sb.append("\n");
        }
    }

    /**
     * Two packed messages: setMain and setMux each unpack two 32-bit words into byte fields, and
     * appendTo interleaves the lines of both.
     */
    class DspInfo {
        boolean present;
        boolean hasMain;
        boolean hasMux;
        int channelMode;
        int filterIndexA;
        int filterIndexB;
        int dynamicBass;
        int volume;
        int amps;
        int sdBypass;
        int stackSizeGain;
        int delay1;
        int delay2;
        boolean muteOff;

        int muxA;
        int muxB;
        int deltaA;
        int deltaB;

        void clear(){
            present = false;
            hasMain = false;
            hasMux = false;
        }

        void setMain(int word1, int word2) {
            present = true;
            hasMain = true;
            // Each word holds four bytes, most significant first. Word1 0x01020304 gives
            // channelMode 1, filterIndexA 2, filterIndexB 3 and dynamicBass 4. The 0xff mask keeps
            // sign bits of a negative word out of the top byte.
            channelMode = (word1 >> 24) & 0xff;
            filterIndexA = (word1 >> 16) & 0xff;
            filterIndexB = (word1 >> 8) & 0xff;
            dynamicBass = word1 & 0xff;
            sdBypass = (word2 >> 24) & 0xff;
            stackSizeGain = (word2 >> 16) & 0xff;
            amps = (word2 >> 8) & 0xff;
            volume = word2 & 0xff;
        }

        void setMux(int word1, int word2){
            present = true;
            hasMux = true;
            delay1 = (word1 >> 24) & 0xff;
            // muteOff is true for any nonzero second byte of word1.
            muteOff = ((word1 >> 16) & 0xff) != 0;
            delay2 = (word1 >> 8) & 0xff;
            muxA = (word2 >> 24)&0xff;
            muxB = (word2 >> 16)&0xff;
            deltaA = (word2 >> 8)&0xff;
            deltaB = word2 & 0xff;
        }

        /**
         * Output order is main volume, channels and filters, then mux and delta, then the rest of
         * main, then delays and mute. A part whose has flag is false contributes none of its
         * lines.
         */
        void appendTo(StringBuilder sb){
            if(!present) return;
            sb.append("Digital Signal Processor");
            sb.append("\n");
            if (hasMain) {
                sb.append("    ");
                sb.append("Volume: ");
                sb.append(volume);
                sb.append("\n");
                sb.append("    ");
                sb.append("Channels: ");
                appendChannelMode(sb, channelMode);
                sb.append("\n");
                sb.append("    ");
                sb.append("Filter Index: ");
                sb.append(filterIndexA);
                sb.append("  -  ");
                sb.append(filterIndexB);
                sb.append("\n");
            }
            if(hasMux) {
                sb.append("    ");
                sb.append("Mux: ");
                appendMuxMode(sb, muxA);
                sb.append("  -  ");
                appendMuxMode(sb, muxB);
                sb.append("\n");
                sb.append("    ");
                sb.append("Delta: ");
                sb.append(deltaA);
                sb.append("  -  ");
                sb.append(deltaB);
                sb.append("\n");
            }
            if (hasMain) {
                sb.append("    ");
                sb.append("Dynamic Bass: ");
                appendSize(sb, dynamicBass);
                sb.append("\n");
                sb.append("    ");
                sb.append("AMPs: ");
                appendOnOff(sb, amps);
                sb.append("\n");
                sb.append("    ");
                sb.append("SD Bypass: ");
                sb.append(sdBypass);
                sb.append("\n");
                sb.append("    ");
                sb.append("Stack Size Gain: ");
                sb.append(stackSizeGain);
                sb.append("\n");
            }
            if (hasMux) {
                sb.append("    ");
                sb.append("Delay1: ");
                sb.append(delay1);
                sb.append("\n");
                sb.append("    ");
                sb.append("Delay2: ");
                sb.append(delay2);
                sb.append("\n");
                sb.append("    ");
                sb.append("MUTE: ");
                // muteOff is inverted before printing, so MUTE shows On when the byte was zero and
                // Off otherwise.
                appendOnOff(sb, (muteOff?0:1));
                sb.append("\n");
            }
        }
    }

    /**
     * The flags are stored whole in chargeStatus and decoded only in appendTo.
     */
    class BatteryInfo {
        boolean present;
        int batteryVoltage;
        int chargeVoltage;
        int chargeStatus;

        void clear(){
            present = false;
        }

        void setReadings(int batVoltage, int chargeVoltage, int flags){
            present = true;
            batteryVoltage = batVoltage;
            this.chargeVoltage = chargeVoltage;
            chargeStatus = flags;
        }

        void appendTo(StringBuilder sb){
            if(!present) return;
            sb.append("Battery status");
            sb.append("\n");
            sb.append("    ");
            sb.append("Battery Voltage: ");
            appendVoltage(sb, batteryVoltage);
            sb.append("\n");
            sb.append("    ");
            sb.append("Charge Voltage:  ");
            appendVoltage(sb, chargeVoltage);
            sb.append("\n");
            sb.append("    ");
            sb.append("Charge status: ");
            appendChargeState(sb, chargeStatus);
            sb.append("\n");
            sb.append("    ");
            sb.append("Charge pin: ");
            // Each pin line tests one bit of chargeStatus: 0x01 for the charge pin, 0x02 for the
            // slow charge pin, 0x04 for the status pin and 0x08 for the charger connection.
            appendOnOff(sb, chargeStatus & 0x01);
            sb.append("\n");
            sb.append("    ");
            sb.append("Slow charge pin: ");
            appendOnOff(sb, chargeStatus & 0x02);
            sb.append("\n");
            sb.append("    ");
            sb.append("Status pin: ");
            appendOnOff(sb, (chargeStatus & 0x04));
            // The suffix is added only when bit 0x04 is set. It reads stable when bit 0x02 or 0x08
            // is also set: 0x0C is stable, while 0x05 is unstable.
            if ((chargeStatus & 0x04) > 0) {
                if ((chargeStatus & 0x0A) > 0) {
                    sb.append(" (stable)");
                } else {
                    sb.append(" (unstable)");
                }
            }
            sb.append("\n");
            sb.append("    ");
            sb.append("Charger connected: ");
            appendOnOff(sb, chargeStatus & 0x08);
            sb.append("\n");
        }
    }

    class BluetoothInfo {
        boolean present;
        int state;

        void clear(){
            present = false;
        }

        void setState(int value){
            present = true;
            state = value;
        }

        void appendTo(StringBuilder sb){
            if(!present) return;
            sb.append("Bluetooth status: ");
            appendBluetoothState(sb, state);
            sb.append("\n");
        }
    }

    /**
     * I/O flags, controller id and router arrive separately, each with its own has flag, so
     * appendTo prints only the parts received since the last clear.
     */
    class AudioInfo {
        boolean present;
        boolean hasIo;
        boolean hasController;
        boolean hasRouter;

        boolean outputLeft;
        boolean outputRight;
        boolean outputTop;
        boolean outputBottom;
        int inputSource;
        int cableType;
        boolean soundDetected;
        int controllerId;
        int routerId;
        int routerSource;

        void clear() {
            present = false;
            hasIo = false;
            hasController = false;
            hasRouter = false;
        }

        void setIoFlags(int flags) {
            present = true;
            hasIo = true;
            // flags packs output side bits, input source, cable type and a sound byte from high
            // byte to low. For example, 0x05010201 gives outputs left and top, input Left, cable
            // S/PDIF Optical and sound detected.
            int outputFlags = (flags >> 24) & 0xff;
            inputSource = (flags >> 16) & 0xff;
            cableType = (flags >> 8) & 0xff;
            soundDetected = (flags & 0xff) > 0;

            outputLeft = (outputFlags & 0x01) > 0;
            outputRight = (outputFlags & 0x02) > 0;
            outputTop = (outputFlags & 0x04) > 0;
            outputBottom = (outputFlags & 0x08) > 0;
        }

        void setController(int controller) {
            present = true;
            hasController = true;
            controllerId = controller;
        }

        void setRouter(int routerId, int routerSource) {
            present = true;
            hasRouter = true;
            this.routerId = routerId;
            this.routerSource = routerSource;
        }

        void appendTo(StringBuilder sb){
            if(!present) return;
            sb.append("Audio");
            sb.append("\n");
            if (hasIo) {
                sb.append("    ");
                sb.append("Input: ");
                appendInputSource(sb, inputSource);
                sb.append("\n");
                sb.append("    ");
                sb.append("Output: ");
                appendSides(sb, outputLeft, outputRight, outputTop, outputBottom);
                sb.append("\n");
                sb.append("    ");
                sb.append("CableConnected: ");
                switch (cableType) {
                    case 0:
                        sb.append("None");
                        break;
                    case 1:
                        sb.append("Analog");
                        break;
                    case 2:
                        sb.append("S/PDIF Optical");
                        break;
                    default:
                        sb.append("Unknown (" + cableType + ")");
                        break;
                }
                sb.append("\n");
                sb.append("    ");
                sb.append("Sound: ");
                if (soundDetected) {
                    sb.append("Detected");
                } else {
                    sb.append("Not Detected");
                }
                sb.append("\n");
            }
            if (hasController) {
                sb.append("    ");
                sb.append("Controller ID: ");
                sb.append(controllerId);
                sb.append("\n");
            }
            if(hasRouter) {
                sb.append("    ");
                sb.append("AudioRouter ID: ");
                sb.append(routerId);
                sb.append("\n");
                sb.append("    ");
                sb.append("AudioRouter Source: ");
                // The router source uses the same code table as the I/O input source.
                appendInputSource(sb, routerSource);
                sb.append("\n");
            }
        }
    }

    /**
     * Two four-side bit sets, flux and confirmed, each printed through appendSides.
     */
    class NeighbourInfo{
        boolean present;
        boolean fluxLeft;
        boolean fluxRight;
        boolean fluxTop;
        boolean fluxBottom;
        boolean confirmedLeft;
        boolean confirmedRight;
        boolean confirmedTop;
        boolean confirmedBottom;

        void clear() {
            present = false;
        }

        void setFlags(int flux, int confirmed) {
            present = true;
            // Bit order is the reverse of AudioInfo's output bits: here 0x08 is left and 0x01 is
            // bottom.
            fluxLeft = (flux & 0x08) > 0;
            fluxRight = (flux & 0x04) > 0;
            fluxTop = (flux & 0x02) > 0;
            fluxBottom = (flux & 0x01) > 0;

            confirmedLeft = (confirmed & 0x08) > 0;
            confirmedRight = (confirmed & 0x04) > 0;
            confirmedTop = (confirmed & 0x02) > 0;
            confirmedBottom = (confirmed & 0x01) > 0;
        }

        void appendTo(StringBuilder sb) {
            if (!present) return;
            sb.append("Neighbours");
            sb.append("\n");
            sb.append("    ");
            sb.append("Flux: ");
            appendSides(sb, fluxLeft, fluxRight, fluxTop, fluxBottom);
            sb.append("\n");
            sb.append("    ");
            sb.append("Confirmed: ");
            appendSides(sb, confirmedLeft, confirmedRight, confirmedTop, confirmedBottom);
            sb.append("\n");
        }
    }

    class UnitId{
        boolean present;
        int value;

        void clear() {
            present = false;
        }

        void setUnitId(int id) {
            present = true;
            value = id;
        }

        void appendTo(StringBuilder sb) {
            if (!present) return;
            sb.append("Unit ID: ");
            sb.append(value);
            sb.append("\n");
        }
    }
}
