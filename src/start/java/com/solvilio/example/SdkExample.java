package com.solvilio.example;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

/**
 * The SDK's example: connects to the reader at -Dreader=host:port, sends the commands of
 * -Dcommands (comma separated), and prints each response and each result that arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        String[] reader = System.getProperty("reader", "127.0.0.1:2323").split(":");
        DataManSystem system = DataManSystem.createDataManSystemForEthernet(InetAddress.getByName(reader[0]), Integer.parseInt(reader[1]));
        system.setOnReadStringArrivedListener((s, id, data) -> System.out.println("  READ_STRING id " + id + ": " + data));
        system.setOnXmlResultArrivedListener((s, id, data) -> System.out.println("  READ_XML id " + id + ": " + data));
        system.setOnImageDataArrivedListener((s, id, data) -> System.out.println("  IMAGE id " + id + ": " + data.length + " bytes"));
        system.setOnImageGraphicsArrivedListener((s, id, data) -> System.out.println("  IMAGE_GRAPHICS id " + id + ": " + data));
        system.connect(5000);
        send(system, System.getProperty("commands", "SET SYMBOL.C128 ON,GET SYMBOL.C128,TRIGGER ON,TRIGGER ON,GET NEVER.SET"));
        system.disconnect();
    }

    private static void send(DataManSystem system, String commands) throws InterruptedException {
        for (String command : commands.split(",")) {
            System.out.println(command);
            DmccResponse response = system.sendCommand(command, 5000);
            System.out.println("  -> status " + response.getStatusCode() + ", payload \"" + response.getPayLoad() + "\""
                    + (response.getError() == null ? "" : ", error " + response.getError()));
            Thread.sleep(500);
        }
    }
}
