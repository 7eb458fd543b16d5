/*
 * Runnable that delivers a stored call and data pair to one of several completion routines, chosen
 * by an integer kind. This lets one class be posted wherever a result must be handed back later.
 */
package media;

import com.getcapacitor.c0_2;
import com.getcapacitor.w_2;
import com.dallatia.mytv.RongYokCatalogPlugin;
import com.dallatia.mytv.WatchLakornCatalogPlugin;

public final class PluginCallTask implements Runnable {
    public final int kind;
    public final c0_2 call;
    public final w_2 data;

    public PluginCallTask(c0_2 call, w_2 data, int kind) {
        this.kind = kind;
        this.call = call;
        this.data = data;
    }

    @Override
    public final void run() {
        // Kinds 0 and 1 both call i on the call. Kinds 2 to 5 go to static helpers of one catalog
        // plugin, 6 goes to the other plugin's resolve completion, and every other value falls to
        // its fetch completion.
        switch (kind) {
            case 0: call.i(data); break;
            case 1: call.i(data); break;
            case 2: RongYokCatalogPlugin.resolveSuccess(call, data); break;
            case 3: RongYokCatalogPlugin.detailSuccess(call, data); break;
            case 4: RongYokCatalogPlugin.fetchSuccess(call, data); break;
            case 5: RongYokCatalogPlugin.imageSuccess(call, data); break;
            case 6: WatchLakornCatalogPlugin.completeResolve(call, data); break;
            default: WatchLakornCatalogPlugin.completeFetch(call, data); break;
        }
    }
}
