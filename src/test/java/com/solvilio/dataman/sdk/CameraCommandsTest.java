/*
 * Exercises the camera's command table directly, checking the status and payload for each command.
 * Some tests also read the barcode library through BarcodeScanner to see that a setting took
 * effect. Together the tests show which arguments each setting takes, which values are refused and
 * which commands the camera answers as unsupported.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.manateeworks.BarcodeScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraCommandsTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own camera, connected in connect
     * and disconnected in disconnect.
     */
    private final DataManSystem camera = DataManSystem.createDataManSystemForCamera();

    @Before
    public void connect() throws Exception {
        camera.connect(1000);
    }

    @After
    public void disconnect() throws Exception {
        camera.disconnect();
    }

    /** "status payload" of the camera's answer. */
    private String answer(String command) {
        DmccResponse response = camera.sendCommand(command, 5000);
        // An empty payload leaves a trailing space, as in "0 " for an accepted SET.
        return response.getStatusCode() + " " + response.getPayLoad();
    }

    @Test
    public void theCameraAnswersGetAndSetOnDecoderSettings() {
        assertEquals("0 ", answer("SET SYMBOL.C128 ON"));
        assertEquals("0 ON", answer("GET SYMBOL.C128"));
        assertEquals("0 ", answer("SET SYMBOL.C128 OFF"));
        assertEquals("0 OFF", answer("GET SYMBOL.C128"));
        assertEquals("0 " + CommonData.libVersion, answer("GET DEVICE.FIRMWARE-VER"));
        assertEquals("0 " + Build.MODEL, answer("GET DEVICE.NAME"));
        assertEquals("101 ", answer("GET NOT.IN-TABLE"));
    }

    @Test
    public void argumentCountAndRangeErrors() {
        // Each of these gets 102: an extra argument to GET, a SET without a value, a value other
        // than ON or OFF, and an effort of 9. BEEP.GOOD takes two numbers, so a single one is
        // refused.
        assertEquals("102 ", answer("GET SYMBOL.C128 1"));
        assertEquals("102 ", answer("SET SYMBOL.C128"));
        assertEquals("102 ", answer("SET SYMBOL.C128 MAYBE"));
        assertEquals("102 ", answer("SET DECODER.EFFORT 9"));
        assertEquals("102 ", answer("SET BEEP.GOOD 1"));
        assertEquals("0 ", answer("SET BEEP.GOOD 3 2"));
        assertEquals("0 3 2", answer("GET BEEP.GOOD"));
        // A first length above the second is refused, while 5 10 is accepted in the next test.
        assertEquals("102 ", answer("SET C39.CODE-LENGTH ON 12 10"));
        assertEquals("102 ", answer("SET UPC-EAN.SUPPLEMENT 5"));
    }

    @Test
    public void minimumLengthIsSetWhileOnAndClearedWhenOff() {
        assertEquals("0 ", answer("SET C39.CODE-LENGTH ON 5 10"));
        // MWBgetMinLength(8) reads 5 while the setting is ON and 0 after OFF, even though OFF
        // carries 5 10 as well.
        assertEquals(5, BarcodeScanner.MWBgetMinLength(8));
        assertEquals("0 ON 5 10", answer("GET C39.CODE-LENGTH"));
        assertEquals("0 ", answer("SET C39.CODE-LENGTH OFF 5 10"));
        assertEquals(0, BarcodeScanner.MWBgetMinLength(8));
    }

    @Test
    public void symbologiesThatFollowTheirSubcodesSwitchWithThem() {
        answer("SET SYMBOL.DATABAR-OMNI ON");
        answer("SET SYMBOL.DATABAR-LIMITED ON");
        // Bit 256 of the active codes stays set while either subcode is on and clears only when
        // both are off.
        assertEquals(256, BarcodeScanner.MWBgetActiveCodes() & 256);
        answer("SET SYMBOL.DATABAR-OMNI OFF");
        assertEquals(256, BarcodeScanner.MWBgetActiveCodes() & 256);
        answer("SET SYMBOL.DATABAR-LIMITED OFF");
        assertEquals(0, BarcodeScanner.MWBgetActiveCodes() & 256);

        answer("SET SYMBOL.UPC-EAN ON");
        answer("SET SYMBOL.EAN13 ON");
        answer("SET SYMBOL.EAN13 OFF");
        // Turning EAN13 off keeps bit 2 set while UPC-EAN is still on.
        assertEquals(2, BarcodeScanner.MWBgetActiveCodes() & 2);

        assertEquals("0 ", answer("SET SYMBOL.POSTNET ON"));
        assertEquals("0 ON", answer("GET SYMBOL.POSTNET"));
        assertEquals("0 OFF", answer("GET SYMBOL.PLANET"));
    }

    @Test
    public void multicodeTotalsClampAndBoundTheGroupMaxima() {
        assertEquals("0 ", answer("SET MULTICODE.NUMBER-OF-CODES 5"));
        assertEquals("0 ", answer("SET MULTICODE.MAX-NUMBER-OF-CODES 1 4"));
        // Group 1 took 4 within a total of 5. Lowering the total to 3 clamps it to 3, after which
        // 4 exceeds the total and gets 104 instead of 102.
        assertEquals("0 4", answer("GET MULTICODE.MAX-NUMBER-OF-CODES 1"));
        assertEquals("0 ", answer("SET MULTICODE.NUMBER-OF-CODES 3"));
        assertEquals("0 3", answer("GET MULTICODE.MAX-NUMBER-OF-CODES 1"));
        assertEquals("104 ", answer("SET MULTICODE.MAX-NUMBER-OF-CODES 1 4"));
        assertEquals("102 ", answer("SET MULTICODE.MAX-NUMBER-OF-CODES 0 0"));
        assertEquals("102 ", answer("SET MULTICODE.MAX-NUMBER-OF-CODES 4 1"));
    }

    @Test
    public void readOnlyCommandsAndTriggerAreRefused() {
        // A SET on a read-only device setting answers 101, as an unknown name does, and DEVICE.ID
        // still reads 1; TRIGGER and BEEP answer 501 on the camera.
        assertEquals("101 ", answer("SET DEVICE.FIRMWARE-VER 2"));
        assertEquals("101 ", answer("SET DEVICE.ID 2"));
        assertEquals("101 ", answer("SET DEVICE.SERIAL-NUMBER 2"));
        assertEquals("0 1", answer("GET DEVICE.ID"));
        assertEquals("501 ", answer("TRIGGER ON"));
        assertEquals("501 ", answer("BEEP 1 2"));
    }
}
