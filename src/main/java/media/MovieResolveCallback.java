/*
 * Bridges a link resolver back to the movie player plugin. It captures the plugin, call, source,
 * request, start position and quality. It then either rejects the call with the error text or
 * opens the movie with the resolved value and the request's episode.
 */
package media;

import com.getcapacitor.PluginCall;
import com.dallatia.mytv.MoviePlayerPlugin;

import model.PlaybackChoice;
import util.PluginCalls;

public final class MovieResolveCallback implements ResolveCallback {
    public final MoviePlayerPlugin plugin;
    public final PluginCall call;
    public final String source;
    public final PlaybackChoice config;
    public final double position;
    public final String quality;

    public MovieResolveCallback(MoviePlayerPlugin plugin, PluginCall call, String source, PlaybackChoice config, double position, String quality) {
        this.plugin = plugin;
        this.call = call;
        this.source = source;
        this.config = config;
        this.position = position;
        this.quality = quality;
    }

    @Override
    public final void onError(Exception error) {
        // Falls back to a fixed Thai failure message when the exception has no message, so the
        // rejection always carries text.
        PluginCalls.reject(plugin, call, error.getMessage() == null ? "เปิดตัวเล่นไม่สำเร็จ" : error.getMessage());
    }

    @Override
    public final void onSuccess(Object value) {
        // The success value must be a String; any other type throws ClassCastException here.
        MoviePlayerPlugin.openMovie(plugin, call, (String) value, source, config.episode, position, quality);
    }
}
