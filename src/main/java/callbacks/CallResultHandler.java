/*
 * Settles a describe25HD call: kind 19 resolves it with the title's details, and an error rejects
 * it with the error's text.
 */
package callbacks;

import com.dallatia.mytv.MoviePlayerPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import media.PluginCallTask;
import media.ResolveCallback;

import org.json.JSONObject;

import util.PluginCalls;

/**
 * Holds the plugin and the pending call until the resolve chain settles it through exactly one of
 * the two methods below.
 */
public final class CallResultHandler implements ResolveCallback {
    public final MoviePlayerPlugin plugin;
    public final PluginCall call;
    public final int kind;
    public final boolean flag;

    public CallResultHandler(MoviePlayerPlugin plugin, PluginCall call, int kind, boolean flag) {
        this.plugin = plugin;
        this.call = call;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final void onError(Exception error) {
        // An error without a message still rejects with a fixed fallback text. The rejection is
        // posted to the main looper by PluginCalls.reject rather than run on the calling thread.
        PluginCalls.reject(plugin, call, error.getMessage() == null ? "โหลดตัวเลือกการเล่นไม่สำเร็จ" : error.getMessage());
    }

    @Override
    public final void onSuccess(Object details) {
        // The details must be a JSONObject, or the cast throws here. The resolving task is posted
        // through PluginCalls.post, so the call settles on the main looper.
        PluginCalls.post(plugin, new PluginCallTask(call, JSObject.fromJSONObject((JSONObject) details), 0));
    }
}
