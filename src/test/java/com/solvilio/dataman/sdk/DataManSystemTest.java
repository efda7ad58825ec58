/*
 * Runs DataManSystem against a DmccReader on the loopback address; every test starts connected to
 * a fresh reader and ends by disconnecting and stopping it. The tests cover command responses,
 * result events and their order, the error responses for a silent peer and a closed connection,
 * and many reconnects over TCP and on the camera.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import servers.DmccReader;

@RunWith(RobolectricTestRunner.class)
public class DataManSystemTest {
    private DmccReader reader;
    private DataManSystem system;

    @Before
    public void connect() throws Exception {
        // The port is read back with getPort instead of being fixed; CODE-1 returns in the result
        // events checked below.
        reader = new DmccReader(0, "CODE-1");
        system = DataManSystem.createDataManSystemForEthernet(InetAddress.getLoopbackAddress(), reader.getPort());
        system.connect(5000);
    }

    @After
    public void disconnect() throws Exception {
        system.disconnect();
        reader.stop();
    }

    @Test
    public void commandsAreAnsweredByTheirIdWithStatusAndPayload() {
        assertEquals(0, system.sendCommand("SET SYMBOL.C128 ON", 5000).getStatusCode());
        DmccResponse get = system.sendCommand("GET SYMBOL.C128", 5000);
        assertEquals(0, get.getStatusCode());
        assertEquals("ON", get.getPayLoad());
        // An unknown setting answers 100 from this reader.
        assertEquals(100, system.sendCommand("GET SYMBOL.NEVER", 5000).getStatusCode());
    }

    @Test
    public void resultsArriveAsListenerEventsWithTheirId() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        byte[][] image = new byte[1][];
        system.setOnReadStringArrivedListener((s, id, data) -> events.add("READ_STRING " + id + " " + data));
        system.setOnXmlResultArrivedListener((s, id, data) -> events.add("READ_XML " + id + " " + data));
        system.setOnImageDataArrivedListener((s, id, data) -> {
            image[0] = data;
            events.add("IMAGE " + id);
        });
        system.setOnImageGraphicsArrivedListener((s, id, data) -> events.add("IMAGE_GRAPHICS " + id + " " + data));
        assertEquals(0, system.sendCommand("TRIGGER ON", 5000).getStatusCode());
        // Polls up to 500 times at 10 ms, 5 seconds in all, for the four events; the assertion
        // then checks their order.
        for (int i = 0; i < 500 && events.size() < 4; i++) {
            Thread.sleep(10);
        }
        // All four carry result id 1 and arrive in the order READ_STRING, READ_XML, IMAGE,
        // IMAGE_GRAPHICS.
        assertEquals(Arrays.asList("READ_STRING 1 CODE-1",
                "READ_XML 1 <result id=\"1\"><image id=\"1\"/><full_string>CODE-1</full_string></result>",
                "IMAGE 1", "IMAGE_GRAPHICS 1 <svg><image id=\"1\"/><result id=\"1\"/></svg>"), events);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(image[0], 4));
    }

    @Test
    public void aMissingAnswerOrALostConnectionGivesAnErrorResponse() throws Exception {
        // The socket accepts the connection but never answers, so the 100 ms wait ends in a
        // response whose error is a TimeoutException; sendCommand returns in this case and does
        // not throw.
        try (ServerSocket silentReader = new ServerSocket(0)) {
            DataManSystem unanswered = DataManSystem.createDataManSystemForEthernet(
                    InetAddress.getLoopbackAddress(), silentReader.getLocalPort());
            unanswered.connect(5000);
            assertTrue(unanswered.sendCommand("TRIGGER OFF", 100).getError() instanceof TimeoutException);
            unanswered.disconnect();
        }
        system.disconnect();
        // After disconnect, a command also returns a response instead of throwing, with its error
        // set and status -1.
        DmccResponse lost = system.sendCommand("GET SYMBOL.C128", 5000);
        assertNotNull(lost.getError());
        assertEquals(-1, lost.getStatusCode());
    }

    @Test
    public void eachReconnectStartsCleanOverTcpAndOnTheCamera() throws Exception {
        DataManSystem camera = DataManSystem.createDataManSystemForCamera();
        system.disconnect();
        // DEVICE.NAME takes n0 to n299 and DECODER.EFFORT cycles through 1 to 5, each set and read
        // back within a single connection.
        for (int i = 0; i < 300; i++) {
            setGetAndDisconnect(system, "DEVICE.NAME", "n" + i);
            setGetAndDisconnect(camera, "DECODER.EFFORT", String.valueOf(i % 5 + 1));
        }
        // Reconnects so that the @After disconnect finds system as @Before left it.
        system.connect(5000);
    }

    private static void setGetAndDisconnect(DataManSystem system, String name, String value) throws Exception {
        system.connect(5000);
        assertEquals(0, system.sendCommand("SET " + name + " " + value, 5000).getStatusCode());
        assertEquals(value, system.sendCommand("GET " + name, 5000).getPayLoad());
        system.disconnect();
    }
}
