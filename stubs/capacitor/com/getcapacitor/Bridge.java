// Stand-in for the web-view host (not the real host): keeps the registered plugins by their
// @CapacitorPlugin name and runs a @PluginMethod by name on a background thread, as the host does.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Bridge {
    private final Context context;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final ExecutorService pluginThread = Executors.newSingleThreadExecutor();

    Bridge(Context context, List<Class<? extends Plugin>> pluginClasses) throws ReflectiveOperationException {
        this.context = context;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
    }

    public Context getContext() {
        return context;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Runs pluginName.methodName(call) on the plugin thread; an unknown plugin or method rejects. */
    public void callPluginMethod(String pluginName, String methodName, JSObject data, PluginCall.Callback callback) {
        PluginCall call = new PluginCall(data, callback);
        pluginThread.execute(() -> {
            Plugin plugin = plugins.get(pluginName);
            Method method = null;
            for (Method candidate : plugin == null ? new Method[0] : plugin.getClass().getMethods()) {
                if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)) {
                    method = candidate;
                }
            }
            if (method == null) {
                call.reject("Method " + pluginName + "." + methodName + " is not implemented");
                return;
            }
            try {
                method.invoke(plugin, call);
            } catch (InvocationTargetException e) {
                call.reject(String.valueOf(e.getCause()));
            } catch (IllegalAccessException e) {
                call.reject(e.getMessage());
            }
        });
    }
}
