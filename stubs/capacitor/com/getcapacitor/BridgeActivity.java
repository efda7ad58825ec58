// Stand-in for the web-view host's activity (not the real host): no web view; the plugins registered
// before onCreate are loaded onto its bridge.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    protected Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            bridge = new Bridge(this, initialPlugins);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load plugin", e);
        }
    }

    public Bridge getBridge() {
        return bridge;
    }
}
