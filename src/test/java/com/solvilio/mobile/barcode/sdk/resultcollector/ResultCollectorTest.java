package com.solvilio.mobile.barcode.sdk.resultcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.ResultType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import servers.DmccReader;

@RunWith(RobolectricTestRunner.class)
public class ResultCollectorTest implements ResultCollector.ResultCollectorListener {
    private static final String SVG_1 = "<svg><image id=\"1\"/><result id=\"1\"/></svg>";
    private final List<String> completed = new ArrayList<>();
    private final List<String> dropped = new ArrayList<>();
    private final DataManSystem system = DataManSystem.createDataManSystemForEthernet(InetAddress.getLoopbackAddress());
    private ResultCollector collector;

    @Override
    public synchronized void onComplexResultArrived(ComplexResult result) {
        List<String> ids = new ArrayList<>();
        for (SimpleResult simple : result.getSimpleResults())
            ids.add(simple.getResultId().toString());
        ids.sort(null);
        completed.add(String.join(",", ids));
    }

    @Override
    public synchronized void onSimpleResultDropped(SimpleResult result) {
        dropped.add(result.getResultId().toString());
    }

    private ResultCollector collect(DataManSystem dataManSystem, ResultType... types) {
        collector = new ResultCollector(dataManSystem, EnumSet.of(types[0], types), Runnable::run);
        collector.setResultCollectorListener(this);
        return collector;
    }

    private static String xml(int id, int... images) {
        StringBuilder xml = new StringBuilder("<result id=\"" + id + "\">");
        for (int image : images)
            xml.append("<image id=\"").append(image).append("\"/>");
        return xml.append("</result>").toString();
    }

    @After
    public void release() {
        if (collector != null)
            collector.release();
    }

    @Test
    public void resultsOfOneTriggerBecomeOneComplexResult() throws Exception {
        DmccReader reader = new DmccReader(0, "CODE-1");
        DataManSystem connected = DataManSystem.createDataManSystemForEthernet(InetAddress.getLoopbackAddress(), reader.getPort());
        collect(connected, ResultType.READ_XML, ResultType.IMAGE, ResultType.IMAGE_GRAPHICS);
        connected.connect(5000);
        connected.sendCommand("TRIGGER ON", 5000);
        for (int i = 0; i < 500 && completed.isEmpty(); i++)
            Thread.sleep(10);
        connected.disconnect();
        reader.stop();
        assertEquals(List.of("IMAGE[1],IMAGE_GRAPHICS[1],READ_XML[1]"), completed);
        assertEquals(List.of("READ_STRING[1]"), dropped);
    }

    @Test
    public void releaseEndsTheTimerThreadAndNoLaterResultIsCollected() throws Exception {
        DmccReader reader = new DmccReader(0, "CODE-1");
        DataManSystem connected = DataManSystem.createDataManSystemForEthernet(InetAddress.getLoopbackAddress(), reader.getPort());
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        collect(connected, ResultType.READ_XML, ResultType.IMAGE);
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeAll(before);
        assertEquals(1, timers.size());
        collector.release();
        Thread timer = timers.iterator().next();
        timer.join(5000);
        assertFalse(timer.isAlive());
        connected.connect(5000);
        connected.sendCommand("TRIGGER ON", 5000);
        // Answered after the trigger's results, so those have all been handed on by now.
        connected.sendCommand("GET NEVER.SET", 5000);
        connected.disconnect();
        reader.stop();
        assertTrue(completed.isEmpty());
        assertTrue(dropped.isEmpty());
    }

    @Test
    public void anImageResultWithNoDataGivesNoData() {
        assertNull(new SimpleResult(ResultType.IMAGE, 1).getData());
    }

    @Test
    public void aGroupCompletesOnlyWhenEveryReferredImageAndExpectedEntryHasArrived() {
        collect(system, ResultType.READ_XML, ResultType.IMAGE, ResultType.IMAGE_GRAPHICS);
        collector.onXmlResultArrived(system, 1, xml(1, 1, 2));
        collector.onImageGraphicsArrived(system, 1, SVG_1);
        collector.onImageDataArrived(system, 1, new byte[] {1});
        assertTrue(completed.isEmpty());
        collector.onImageDataArrived(system, 2, new byte[] {2});
        assertTrue(completed.isEmpty());
        collector.onImageGraphicsArrived(system, 2, "<svg><image id=\"2\"/><result id=\"1\"/></svg>");
        assertEquals(List.of("IMAGE[1],IMAGE[2],IMAGE_GRAPHICS[1],IMAGE_GRAPHICS[2],READ_XML[1]"), completed);
        assertTrue(dropped.isEmpty());
    }

    @Test
    public void aReplacedEntryIsDroppedAndTheNewOneCollected() {
        collect(system, ResultType.READ_XML, ResultType.IMAGE_GRAPHICS);
        collector.onXmlResultArrived(system, 1, xml(1));
        collector.onXmlResultArrived(system, 1, xml(1));
        assertEquals(List.of("READ_XML[1]"), dropped);
        collector.onImageGraphicsArrived(system, 1, "<svg><result id=\"1\"/></svg>");
        assertEquals(List.of("IMAGE_GRAPHICS[1],READ_XML[1]"), completed);
    }

    @Test
    public void xmlContentIsCollectedAsReadStringAndNoneIsRefused() {
        collect(system, ResultType.XML_CONTENT);
        collector.onReadStringArrived(system, 4, "CODE");
        assertEquals(List.of("READ_STRING[4]"), completed);
        assertThrows(IllegalArgumentException.class, () -> collect(system, ResultType.NONE, ResultType.READ_XML));
    }

    @Test
    public void aSmallerCacheLengthDropsTheOldest() {
        collect(system, ResultType.READ_XML, ResultType.IMAGE);
        for (int id = 1; id <= 3; id++)
            collector.onXmlResultArrived(system, id, xml(id, id));
        collector.setResultCacheLength(1);
        assertEquals(List.of("READ_XML[1]", "READ_XML[2]"), dropped);
        collector.onImageDataArrived(system, 3, new byte[] {3});
        assertEquals(List.of("IMAGE[3],READ_XML[3]"), completed);
    }
}
