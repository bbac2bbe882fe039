/*
 * Checks how the report is built from the unit's lines. report() passes each line to the shared
 * DeviceController.parseCommand and then asks its report for the text. The controller lives across
 * calls, so each call adds to what the earlier ones left, and every test begins with freshProcess
 * to clear it.
 */
package se.melravo.aifiswipeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ProgramRunner's report rules, fed as the unit's lines through parseCommand. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

    private static String report(String... lines) {
        DeviceController c = AifiApplication.deviceController;
        for (String line : lines) {
            c.parseCommand(line);
        }
        return c.report.buildReport();
    }

    @Test
    public void sectionsShowOnlyWhenTheirFeedbackCameAfterTheLastStart() {
        AppDriver.freshProcess();
        // A section line alone gives an empty report, because the report needs the name line
        // first.
        assertEquals("no name, no report", "", report("51_7"));
        String r = report("33_2_0_aiFi Bedroom", "53_0", "37_2_0", "51_7", "46_5");
        assertEquals("Name: Bedroom\nCoordinates: 2,0\nUnit ID: 7\nBluetooth status: Audio Connected\n", r);
        // "53_0" starts again: Unit ID and Bluetooth status came before this start, so they drop
        // out, while the name and the coordinates from "37_2_0" stay.
        r = report("53_0", "37_2_0", "41_3");
        assertEquals("Name: Bedroom\nCoordinates: 2,0\nNumber of NVM memories used: 3\n", r);
        report("53_0", "37_2_0", "48_4");
        r = report("53_0", "37_2_0", "49_1_2");
        // The "48_4" sent by the previous call belongs to an earlier start, so after this start no
        // Controller ID section appears.
        assertFalse(r, r.contains("Controller ID"));
    }

    @Test
    public void wordsUnpackBytesVoltagesScaleAndSidesList() {
        AppDriver.freshProcess();
        String r = report("33_0_0_aiFi Desk", "53_0", "37_0_0",
                "43_" + 0x02030401 + "_" + (0x80010250 | 0),
                "45_1_2048_" + 0x4c,
                "47_" + 0x0a050100,
                "50_5_0",
                "39_1_4_3_9", "40_1_0");
        assertTrue(r, r.contains("    Volume: 80\n    Channels: Right  -  Right\n    Filter Index: 3  -  4\n"));
        assertTrue(r, r.contains("    SD Bypass: 128\n"));
        assertTrue(r, r.contains("    Battery Voltage: 0 V\n    Charge Voltage:  6.27 V (2048)\n"));
        assertTrue(r, r.contains("    Charge status: Charging\n"));
        assertTrue(r, r.contains("    Status pin: On (stable)\n"));
        assertTrue(r, r.contains("    Input: Bluetooth (passive)\n    Output: Right, Bottom\n    CableConnected: Analog\n    Sound: Not Detected\n"));
        assertTrue(r, r.contains("    Flux: Right, Bottom\n    Confirmed: None\n"));
        assertTrue(r, r.contains("    Software: 1.4.3.9 (development)\n"));
        // No line for the Mux section was sent, so the processor section must not list it.
        assertFalse(r, r.contains("Digital Signal Processor\n    Mux"));
    }
}
