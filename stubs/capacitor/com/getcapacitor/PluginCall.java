// Stand-in for the web-view host's plugin API (not the real host): one call from the web layer, with
// its data, settled once by resolve or reject and handed back to the caller.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    /** Receives the outcome: resolved data, or the rejection's message and data (may be null). */
    public interface Callback {
        void settled(boolean resolved, String message, JSObject data);
    }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public JSObject getObject(String name) {
        JSONObject value = data.optJSONObject(name);
        try {
            return value == null ? null : JSObject.fromJSONObject(value);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        callback.settled(true, null, result);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, JSObject result) {
        callback.settled(false, message, result);
    }
}
