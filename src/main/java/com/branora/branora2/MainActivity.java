/*
 * Starts the app's Capacitor bridge with the AuthConnect plugin registered first, so the bridge
 * built in super.onCreate already includes it.
 */
package com.branora.branora2;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import io.ionic.authconnect.AuthConnectPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AuthConnectPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
