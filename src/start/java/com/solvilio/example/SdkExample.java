/*
 * Prints what a TCP reader and the phone camera do for a list of commands. Each result event from
 * the TCP reader is printed and then passed to a ResultCollector. The collector calls back
 * onComplexResultArrived with the results it has assembled and onSimpleResultDropped with those it
 * discards. Each cycle connects, sends every command through send and disconnects, and the
 * collector is released once after all cycles. The camera part reuses send and the cycle count but
 * sets no listeners, so only its command responses are printed.
 */
package com.solvilio.example;

import android.graphics.Bitmap;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.ResultCollector;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.EnumSet;

/**
 * The SDK's example: connects to the reader at -Dreader=host:port, sends the commands of
 * -Dcommands (comma separated), and prints each response and each result that arrives, then
 * each complex result of READ_XML, IMAGE and IMAGE_GRAPHICS that a ResultCollector assembles,
 * and each result it drops. Then the same for the phone camera as a reader, with the commands
 * of -Dcamera.commands. Each connects, sends its commands and disconnects -Dcycles times (1).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample implements ResultCollector.ResultCollectorListener {
    @Test
    public void run() throws Exception {
        // The value is split at ":", so it must have the form host:port; without a port, reader[1]
        // throws.
        String[] reader = System.getProperty("reader", "127.0.0.1:2323").split(":");
        DataManSystem system = DataManSystem.createDataManSystemForEthernet(InetAddress.getByName(reader[0]), Integer.parseInt(reader[1]));
        // Runnable::run makes whatever the collector schedules run at once on the thread that
        // delivered the event.
        ResultCollector collector = new ResultCollector(system,
                EnumSet.of(ResultType.READ_XML, ResultType.IMAGE, ResultType.IMAGE_GRAPHICS), Runnable::run);
        collector.setResultCollectorListener(this);
        // Each event is printed, then handed on to the collector.
        system.setOnReadStringArrivedListener((s, id, data) -> {
            System.out.println("  READ_STRING id " + id + ": " + data);
            collector.onReadStringArrived(s, id, data);
        });
        system.setOnXmlResultArrivedListener((s, id, data) -> {
            System.out.println("  READ_XML id " + id + ": " + data);
            collector.onXmlResultArrived(s, id, data);
        });
        system.setOnImageDataArrivedListener((s, id, data) -> {
            // Only the length is printed, because the data is raw bytes.
            System.out.println("  IMAGE id " + id + ": " + data.length + " bytes");
            collector.onImageDataArrived(s, id, data);
        });
        system.setOnImageGraphicsArrivedListener((s, id, data) -> {
            System.out.println("  IMAGE_GRAPHICS id " + id + ": " + data);
            collector.onImageGraphicsArrived(s, id, data);
        });
        // Integer.getInteger falls back to 1 when cycles is unset or is not a number.
        int cycles = Integer.getInteger("cycles", 1);
        for (int i = 0; i < cycles; i++) {
            system.connect(5000);
            send(system, System.getProperty("commands", "SET SYMBOL.C128 ON,GET SYMBOL.C128,TRIGGER ON,TRIGGER ON,GET NEVER.SET"));
            system.disconnect();
        }
        collector.release();

        System.out.println("camera:");
        // The camera gets no listeners and no collector, so only its responses are printed.
        DataManSystem camera = DataManSystem.createDataManSystemForCamera();
        for (int i = 0; i < cycles; i++) {
            camera.connect(5000);
            send(camera, System.getProperty("camera.commands",
                    "SET SYMBOL.C128 ON,GET SYMBOL.C128,SET DECODER.EFFORT 9,GET DEVICE.FIRMWARE-VER,GET NOT.IN-TABLE"));
            camera.disconnect();
        }
    }

    @Override
    public void onComplexResultArrived(ComplexResult result) {
        StringBuilder line = new StringBuilder("  complex result:");
        for (SimpleResult simple : result.getSimpleResults()) {
            line.append(' ').append(simple.getResultId());
            // IMAGE data is cast to Bitmap and its size is appended, for example " (640x480)";
            // other types print only their id.
            if (simple.getResultId().getType() == ResultType.IMAGE) {
                Bitmap bitmap = (Bitmap) simple.getData();
                line.append(" (").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append(')');
            }
        }
        System.out.println(line);
    }

    @Override
    public void onSimpleResultDropped(SimpleResult result) {
        System.out.println("  dropped: " + result.getResultId());
    }

    /**
     * Commands are split at commas, so a single command cannot contain a comma.
     */
    private static void send(DataManSystem system, String commands) throws InterruptedException {
        for (String command : commands.split(",")) {
            System.out.println(command);
            DmccResponse response = system.sendCommand(command, 5000);
            // The error part appears only when getError is non-null, for example when the 5000 ms
            // wait ends without an answer.
            System.out.println("  -> status " + response.getStatusCode() + ", payload \"" + response.getPayLoad() + "\""
                    + (response.getError() == null ? "" : ", error " + response.getError()));
            // A TRIGGER is followed by 500 ms, giving its results time to arrive before the next
            // command is sent.
            Thread.sleep(command.startsWith("TRIGGER") ? 500 : 0);
        }
    }
}
