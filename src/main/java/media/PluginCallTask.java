/*
 * Runnable that delivers a stored call and data pair to one of several completion routines, chosen
 * by an integer kind. This lets one class be posted wherever a result must be handed back later.
 */
package media;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.dallatia.mytv.RongYokCatalogPlugin;
import com.dallatia.mytv.WatchLakornCatalogPlugin;

public final class PluginCallTask implements Runnable {
    public final int kind;
    public final PluginCall call;
    public final JSObject data;

    public PluginCallTask(PluginCall call, JSObject data, int kind) {
        this.kind = kind;
        this.call = call;
        this.data = data;
    }

    @Override
    public final void run() {
        // Kinds 0 and 1 both resolve the call. Kinds 2 to 5 go to static helpers of one catalog
        // plugin, 6 goes to the other plugin's resolve completion, and every other value falls to
        // its fetch completion.
        switch (kind) {
            case 0: call.resolve(data); break;
            case 1: call.resolve(data); break;
            case 2: RongYokCatalogPlugin.resolveSuccess(call, data); break;
            case 3: RongYokCatalogPlugin.detailSuccess(call, data); break;
            case 4: RongYokCatalogPlugin.fetchSuccess(call, data); break;
            case 5: RongYokCatalogPlugin.imageSuccess(call, data); break;
            case 6: WatchLakornCatalogPlugin.finishResolve(call, data); break;
            default: WatchLakornCatalogPlugin.finishFetch(call, data); break;
        }
    }
}
