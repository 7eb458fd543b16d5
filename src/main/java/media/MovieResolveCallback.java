/*
 * Bridges a link resolver back to the movie player plugin. It captures the plugin, call, title,
 * playback choice, start position and movie page URL. It then either rejects the call with the
 * error text or opens the movie with the resolved value and the choice's episode.
 */
package media;

import com.getcapacitor.PluginCall;
import com.dallatia.mytv.MoviePlayerPlugin;

import model.PlaybackChoice;
import util.PluginCalls;

public final class MovieResolveCallback implements ResolveCallback {
    public final MoviePlayerPlugin plugin;
    public final PluginCall call;
    public final String title;
    public final PlaybackChoice choice;
    public final double startSec;
    public final String movieUrl;

    public MovieResolveCallback(MoviePlayerPlugin plugin, PluginCall call, String title, PlaybackChoice choice, double startSec, String movieUrl) {
        this.plugin = plugin;
        this.call = call;
        this.title = title;
        this.choice = choice;
        this.startSec = startSec;
        this.movieUrl = movieUrl;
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
        MoviePlayerPlugin.openMovie(plugin, call, (String) value, title, choice.episode, startSec, movieUrl);
    }
}
