/*
 * Hands plugin call results back on the main looper, where Capacitor settles calls.
 */
package util;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

public final class PluginCalls {
    private PluginCalls() {
    }

    public static void post(Plugin plugin, Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void reject(Plugin plugin, PluginCall call, String message) {
        post(plugin, () -> call.reject(message, null, null));
    }
}
