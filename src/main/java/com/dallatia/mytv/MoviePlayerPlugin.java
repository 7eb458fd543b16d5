/*
 * Bridges JavaScript calls to native playback. Each plugin method checks its arguments from the
 * PluginCall and then does one of two things: it opens PlaybackActivity directly through
 * openPlayer, or it first resolves a movie page through MovieScraper under a scheduled timeout. A
 * static, volatile reference to the last loaded instance lets emit forward events to JavaScript
 * listeners from code that holds no plugin, and clearActive drops that reference.
 */
package com.dallatia.mytv;

import callbacks.CallResultHandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.JSObject;

import selection.ChoiceLinkHandler;

import model.PlaybackChoice;

import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import util.PluginCalls;

import media.BackgroundTask;
import media.ChainedErrorCallback;
import media.ResolveContinuation;
import media.MovieResolveCallback;
import media.MovieScraper;

/** Capacitor bridge that opens native playback and reports events back to JavaScript. */
@CapacitorPlugin(name = "MoviePlayer")
public class MoviePlayerPlugin extends Plugin {

    /** The most recently loaded plugin instance; target of {@link #emit}. */
    private static volatile MoviePlayerPlugin activePlugin = null;

    /**
     * These are the two rejection messages of playHLS: the first for a URL that fails both URL
     * checks, the second for bad kind, id or episode fields.
     */
    private static final String ERR_PLAYBACK_SOURCE = "ลิงก์ซีรีส์ไม่อยู่ในรายการที่รองรับ";
    private static final String ERR_PLAYBACK_FIELDS = "ข้อมูลซีรีส์ไม่ถูกต้อง";

    /**
     * Registering in load means the most recently loaded instance wins, so emit targets it until
     * clearActive runs or another instance loads.
     */
    @Override
    public void load() {
        super.load();
        activePlugin = this;
    }

    /** Deliver {@code eventName} to JavaScript listeners of the active plugin, if any. */
    public static void emit(String eventName, JSObject event) {
        // Reading the volatile field once into a local keeps the null check and the call on the
        // same instance, even if clearActive runs in between. With no active plugin the event is
        // dropped.
        MoviePlayerPlugin plugin = activePlugin;
        if (plugin != null) {
            plugin.notifyListeners(eventName, event);
        }
    }

    /** Clear the active plugin reference. */
    public static void clearActive() {
        activePlugin = null;
    }

    /** Open a movie at a known URL with the given episode and start position. */
    public static void openMovie(MoviePlayerPlugin plugin, PluginCall call,
                          String embedUrl, String title, int episode, double startSec, String movieUrl) {
        // Fixes the kind to "movie" and the id to empty, and openPlayer settles the call.
        plugin.openPlayer(call, embedUrl, title, "movie", "", episode, startSec, movieUrl);
    }

    /** Resolve a movie page URL and open the chosen stream. */
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void play25HD(PluginCall call) {
        // The empty default goes through the same isMovieUrl check as any supplied value.
        final String movieUrl = call.getString("sourceUrl", "");
        if (!MovieScraper.isMovieUrl(movieUrl)) {
            call.reject("ลิงก์วิดีโอไม่ถูกต้อง", null, null);
            return;
        }
        // Defaults are title "MY TV", season and episode 0, and empty language and quality. These
        // values fill the PlaybackChoice handed to ChoiceLinkHandler.
        final String title = call.getString("title", "MY TV");
        final int season = call.getInt("season", 0);
        final int episode = call.getInt("episode", 0);
        final String language = call.getString("language", "");
        final String quality = call.getString("quality", "");
        PlaybackChoice choice = new PlaybackChoice();
        choice.season = season;
        choice.episode = episode;
        choice.language = language;
        choice.quality = quality;
        // Negative start positions are clamped to zero, so -5.0 becomes 0.0 and 12.5 stays 12.5.
        final double startSec = Math.max(0.0, call.getDouble("startSec", 0.0));

        final MovieResolveCallback movieCallback =
                new MovieResolveCallback(this, call, title, choice, startSec, movieUrl);
        // The same flag and watchdog future are given to both the timeout task and the wrapper
        // around movieCallback, so the two share state about the outcome. The timeout is scheduled
        // for 25 seconds.
        final AtomicBoolean resolved = new AtomicBoolean(false);
        final ScheduledFuture<?> watchdog = MovieScraper.scheduler.schedule(
            new BackgroundTask(resolved, movieCallback,
                "เตรียมวิดีโอนานเกินไป — ลองอีกครั้ง", 3),
            25_000, TimeUnit.MILLISECONDS);

        ResolveContinuation guarded = new ResolveContinuation(
                resolved, watchdog, movieCallback, 12);

        // fetchEmbedPage runs asynchronously, so this method returns at once and the promise is
        // settled later through the callbacks, not here.
        MovieScraper.fetchEmbedPage(movieUrl,
            new ChoiceLinkHandler(choice, guarded, 3),
            new ChainedErrorCallback(guarded));
    }

    /** Resolve the available server/quality choices for a movie page URL. */
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void describe25HD(PluginCall call) {
        final String movieUrl = call.getString("sourceUrl", "");
        if (!MovieScraper.isMovieUrl(movieUrl)) {
            call.reject("ไม่พบรายการวิดีโอที่รองรับ", null, null);
            return;
        }

        // Uses the same timeout pattern as play25HD, with a shorter 15 second limit.
        final CallResultHandler describeCallback =
            new CallResultHandler(this, call, 19, false);
        final AtomicBoolean resolved = new AtomicBoolean(false);
        final ScheduledFuture<?> watchdog = MovieScraper.scheduler.schedule(
            new BackgroundTask(resolved, describeCallback,
                "ตรวจสอบตัวเลือกการเล่นใช้เวลานานเกินไป", 3),
            15_000, TimeUnit.MILLISECONDS);

        ResolveContinuation guarded = new ResolveContinuation(
                resolved, watchdog, describeCallback, 12);

        MovieScraper.fetchEmbedPage(movieUrl,
                new ChainedErrorCallback(guarded),
                new ChainedErrorCallback(guarded));
    }

    /** Open an allowed HLS/series stream in the native player at startSec. */
    @PluginMethod()
    public void playHLS(PluginCall call) {
        final String rawHlsUrl = call.getString("hlsUrl", "");
        final String playbackKind = call.getString("playbackKind", "");
        final String playbackId = call.getString("playbackId", "");
        final int episode = call.getInt("episode", 0);
        // A URL passes if normalizeHlsUrl yields a non-empty value or the raw string matches the
        // allowlist. Only when both fail is the call rejected.
        final String hlsUrl = MovieScraper.normalizeHlsUrl(rawHlsUrl);
        if (hlsUrl.isEmpty() && !isAllowlistedSeriesHls(rawHlsUrl)) {
            call.reject(ERR_PLAYBACK_SOURCE, null, null);
            return;
        }
        // Only the kinds wow, watch and rongyok are accepted, and the id must be non-empty. The
        // episode must be 1 or more, so episode 0 is rejected.
        if ((!"wow".equals(playbackKind) && !"watch".equals(playbackKind) && !"rongyok".equals(playbackKind))
            || playbackId.isEmpty() || episode < 1) {
            call.reject(ERR_PLAYBACK_FIELDS, null, null);
            return;
        }
        final String title = call.getString("title", "MY TV");
        final double startSec = Math.max(0.0, call.getDouble("startSec", 0.0));
        // The raw URL is forwarded as given, and the source argument is empty because there is no
        // movie page.
        openPlayer(call, rawHlsUrl, title, playbackKind, playbackId, episode, startSec, "");
    }

    /** Accept only HTTPS URLs on known hosts whose path and query match the expected shapes. */
    private static boolean isAllowlistedSeriesHls(String value) {
        // Any exception while parsing or matching counts as not allowed.
        try {
            Uri uri = Uri.parse(value);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            String path = uri.getPath() == null ? "" : uri.getPath();
            // Refuses anything that is not HTTPS, names an explicit port, carries user info or has
            // a fragment. getPort returns -1 only when no port is written.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getPort() != -1 ||
                uri.getUserInfo() != null || uri.getFragment() != null) {
                return false;
            }
            // For the first host there must be no query, and the path must start with one of two
            // fixed prefixes and end in master.m3u8.
            if ("www.watchlakorn.org".equals(host)) {
                return uri.getQuery() == null &&
                    path.matches("(?i)^/(?:pegdeny|egde)/[A-Za-z0-9._~%+/=-]+/master\\.m3u8$");
            }
            // For the second host the path must look like /attachments/123/456/ep7.mp4. The query
            // must have exactly the parameters ex, is and hm, each made only of letters, digits
            // and . _ ~ -, so an extra parameter fails the size check.
            if ("cdn.discordapp.com".equals(host)) {
                if (!path.matches("(?i)^/attachments/[0-9]+/[0-9]+/ep[0-9]+\\.mp4$")) return false;
                Set<String> params = uri.getQueryParameterNames();
                return params.size() == 3 && params.contains("ex") && params.contains("is") && params.contains("hm") &&
                    uri.getQueryParameter("ex").matches("[A-Za-z0-9._~-]+") &&
                    uri.getQueryParameter("is").matches("[A-Za-z0-9._~-]+") &&
                    uri.getQueryParameter("hm").matches("[A-Za-z0-9._~-]+");
            }
            // For the third host only the path is checked: a numeric name ending in .m3u8 under a
            // fixed prefix.
            if ("www.video-api.example".equals(host)) {
                return path.matches("^/api/wow-drama/v1/play/[0-9]+\\.m3u8$");
            }
        } catch (Exception ignored) {
            return false;
        }
        // Hosts other than the three listed are refused.
        return false;
    }

    /**
     * Builds the Intent and settles the call on the UI thread. Any exception there rejects the
     * call, including a null getActivity, which throws when used.
     */
    private void openPlayer(PluginCall call, String url, String title,
                            String kind, String id, int episode,
                            double startSec, String movieUrl) {
        PluginCalls.post(this, () -> {
            try {
                Intent intent = new Intent(getActivity(), PlaybackActivity.class);
                intent.putExtra("mytv.url", url);
                intent.putExtra("mytv.title", title);
                intent.putExtra("mytv.kind", kind);
                intent.putExtra("mytv.id", id);
                intent.putExtra("mytv.episode", episode);
                intent.putExtra("mytv.start", startSec);
                intent.putExtra("mytv.source", movieUrl);
                getActivity().startActivity(intent);
                // Resolution follows a startActivity that did not throw, so started true means the
                // launch was requested, not that playback began.
                JSObject result = new JSObject();
                result.put("started", true);
                call.resolve(result);
            } catch (Exception ex) {
                call.reject("ไม่พบหน้าต่างแอปสำหรับเปิดตัวเล่น", null, ex);
            }
        });
    }

    /** Stop playback: closes the playback activity if it is open. */
    @PluginMethod()
    public void stop(PluginCall call) {
        // When the static instance is null no work is posted, but the call still resolves with
        // stopped true.
        Activity activity = PlaybackActivity.instance;
        if (activity != null) {
            // The work is posted to that activity's UI thread through runOnUiThread, not run on
            // the plugin call's thread.
            activity.runOnUiThread(new ActivityTask(10, activity));
        }
        JSObject result = new JSObject();
        result.put("stopped", true);
        call.resolve(result);
    }
}
