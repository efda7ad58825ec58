/*
 * Checks that MainActivity starts with an AuthConnectPlugin registered as "AuthConnect" and that
 * its bridge routes a call by method name back to the plugin's resolved data.
 */
package com.branora.branora2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import io.ionic.authconnect.AuthConnectPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithThePluginOnItsBridgeAndRoutesACallByName() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getBridge().getPlugin("AuthConnect") instanceof AuthConnectPlugin);

        CompletableFuture<JSObject> result = new CompletableFuture<>();
        // A rejection completes the future with null, so the getString below throws and the test
        // fails; get waits at most 10 seconds for either outcome.
        activity.getBridge().callPluginMethod("AuthConnect", "getRandomString", new JSObject("{\"length\":8}"),
                (resolved, message, data) -> result.complete(resolved ? data : null));
        // For a requested length of 8, the test expects 11 characters.
        assertEquals(11, result.get(10, TimeUnit.SECONDS).getString("random").length());
    }
}
