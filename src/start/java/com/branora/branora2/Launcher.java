/*
 * Drives the AuthConnect plugin through MainActivity's bridge, one call for each line of the calls
 * file. Each call goes through call, which keeps idling the main looper and visiting the URLs the
 * app opened until the callback settles. playBrowser fetches each such URL without following
 * redirects. When the Location names an activity of this app, playBrowser launches it with that
 * URI, which is how a login receives its redirect. Resolved results are kept so that substitute
 * can feed them into later calls.
 */
package com.branora.branora2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.HashMap;

/**
 * The app's start for a person: starts MainActivity, then plays the web layer with the JSON lines
 * {"method": ..., "data": {...}} of the file named by -Dcalls, and plays the browser for the URLs
 * that the app opens. A string "$method" inside data stands for what that method last resolved with.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Keyed by method name and holding the last data that method resolved with; a rejected call
     * leaves any earlier value in place.
     */
    private final Map<String, Object> resolved = new HashMap<>();

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity started, AuthConnect plugin: " + activity.getBridge().getPlugin("AuthConnect"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            JSONObject entry = new JSONObject(line);
            String method = entry.getString("method");
            // A line without data gets an empty object; substitute returns a new JSONObject for a
            // JSONObject, so the cast holds.
            JSObject data = JSObject.fromJSONObject((JSONObject) substitute(entry.optJSONObject("data") == null ? new JSONObject() : entry.getJSONObject("data")));
            Settled outcome = call(activity, method, data);
            if (outcome.resolved) {
                resolved.put(method, outcome.data);
            }
            System.out.println(outcome.resolved ? method + " resolved " + outcome.data
                    : method + " rejected: " + outcome.message + (outcome.data == null ? "" : " " + outcome.data));
        }
    }

    /** How a call settled: resolved with data, or rejected with a message and maybe data. */
    public static class Settled {
        public boolean resolved;
        public String message;
        public JSObject data;
    }

    /** Routes one call through MainActivity's bridge and plays the browser until the call settles. */
    public static Settled call(MainActivity activity, String method, JSObject data) throws Exception {
        CompletableFuture<Settled> outcome = new CompletableFuture<>();
        activity.getBridge().callPluginMethod("AuthConnect", method, data, (ok, message, result) -> {
            Settled settled = new Settled();
            settled.resolved = ok;
            settled.message = message;
            settled.data = result;
            outcome.complete(settled);
        });
        // Plugin work and started activities move forward only when the main looper is idled, so
        // the loop alternates playBrowser with 10 ms sleeps until the callback completes the
        // future.
        while (!outcome.isDone()) {
            playBrowser();
            Thread.sleep(10);
        }
        // One more pass visits URLs opened by the call that just settled, such as a logout that
        // opens the end-session page and resolves without waiting.
        playBrowser();
        return outcome.get();
    }

    private Object substitute(Object value) throws Exception {
        // A "$name" is replaced only after name has resolved; before that, "$login" ahead of any
        // login passes through unchanged.
        if (value instanceof String && ((String) value).startsWith("$") && resolved.containsKey(((String) value).substring(1))) {
            return resolved.get(((String) value).substring(1));
        }
        // Objects and arrays are copied level by level, so a reference is replaced at any depth
        // and entry itself is not modified.
        if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject();
            for (java.util.Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, substitute(((JSONObject) value).get(key)));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                copy.put(substitute(((JSONArray) value).get(i)));
            }
            return copy;
        }
        return value;
    }

    /** Opens each URL the app started a VIEW for; a redirect to a scheme of the app goes to its activity. */
    private static void playBrowser() throws Exception {
        // Runs what the app posted to the main thread, so its startActivity calls are recorded
        // before they are read below.
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (!Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
                continue;
            }
            System.out.println("browser opens " + intent.getData());
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getData().toString()).openConnection();
            // Redirects are not followed, so a 3xx keeps its Location, which may use the app's own
            // scheme that HttpURLConnection cannot open.
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            System.out.println("browser gets HTTP " + status + (location == null ? "" : " to " + location));
            // A response without Location, such as a 200 page, ends here, and nothing reaches the
            // app for it.
            if (location == null) {
                continue;
            }
            Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo target = app.getPackageManager().resolveActivity(redirect, 0);
            // Only an activity of this package is launched; a Location that resolves elsewhere, or
            // to nothing, is dropped.
            if (target != null && app.getPackageName().equals(target.activityInfo.packageName)) {
                Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(android.app.Activity.class), redirect).setup();
            }
        }
    }
}
