/*
 * Resolver continuation chosen by kind. Kind 12 settles once: whichever of fail and succeed sets
 * the shared flag first cancels the watchdog and reaches the callback, and every later outcome,
 * including the timeout's, is dropped. Kind 13 takes the playback-routing reply for a gateway URL:
 * a 2xx JSON object whose host ends in .zmdb.net moves the URL to that host, and any other reply
 * or error keeps the gateway URL; either goes on to the kind 12 callback's succeed.
 */
package media;

import android.net.Uri;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class ResolveContinuation implements ResponseCallback {
    public final int kind;
    public AtomicBoolean resolved;
    public ScheduledFuture<?> watchdog;
    public ResolveCallback resolveCallback;
    public ResolveContinuation callback;
    public String vpnGatewayUrl;
    public Uri uri;

    public ResolveContinuation(AtomicBoolean resolved, ScheduledFuture<?> watchdog, ResolveCallback resolveCallback, int kind) {
        this.kind = kind;
        this.resolved = resolved;
        this.watchdog = watchdog;
        this.resolveCallback = resolveCallback;
    }

    public ResolveContinuation(ResolveContinuation callback, String vpnGatewayUrl, Uri uri, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.vpnGatewayUrl = vpnGatewayUrl;
        this.uri = uri;
    }

    public final void fail(Exception error) {
        if (resolved.compareAndSet(false, true)) {
            watchdog.cancel(false);
            resolveCallback.onError(error);
        }
    }

    public final void succeed(Object value) {
        if (resolved.compareAndSet(false, true)) {
            watchdog.cancel(false);
            resolveCallback.onSuccess(value);
        }
    }

    @Override
    public final void onResponse(HttpResponse response) {
        String routed = vpnGatewayUrl;
        try {
            String host = new JSONObject(response.bodyText()).optString("host", "");
            if (response.statusCode >= 200 && response.statusCode < 300 && host.endsWith(".zmdb.net")) {
                routed = uri.buildUpon().authority(host).build().toString();
            }
        } catch (Exception ignored) {
            // A body that is not a JSON object keeps the gateway URL.
        }
        callback.succeed(routed);
    }

    @Override
    public final void onError(Exception error) {
        callback.succeed(vpnGatewayUrl);
    }
}
