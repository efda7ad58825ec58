// Stand-in for the web-view host's plugin API (not the real host): the base class of a native plugin.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Bridge bridge;

    public Context getContext() {
        return bridge.getContext();
    }
}
