/*
 * Tests the movie resolve chain at both ends. Whole plugin calls run through the inherited call
 * helper against served test sites, and each test checks the "resolve" or "reject" text and the
 * Intent that would open the playback screen. Single stages are also driven directly with made-up
 * HttpResponses. A kind 12 guard around an Outcome recorder shows what reached the end of a chain.
 * MovieScraper's pure helpers are checked as well: link scoring, first-episode search and exact
 * URL shapes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.dallatia.mytv.MoviePlayerPlugin;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import media.BackgroundTask;
import media.ChainedErrorCallback;
import media.HttpResponse;
import media.MovieScraper;
import media.ResolveCallback;
import media.ResolveContinuation;
import media.ResponseHandler;
import media.TitleRef;

import model.PlaybackChoice;

import net.ResponseTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MovieResolveTest extends SiteTest {
    /** Records what reaches the end of a resolve chain. */
    static final class Outcome implements ResolveCallback {
        /**
         * Keeps the last value and the last error message. Both stay null until something arrives.
         */
        Object value;
        String error;

        @Override
        public void onError(Exception error) {
            this.error = error.getMessage();
        }

        @Override
        public void onSuccess(Object value) {
            this.value = value;
        }
    }

    final Outcome outcome = new Outcome();
    /**
     * Scheduled an hour out, so it does not fire during a test. It only gives fail and succeed
     * something to cancel.
     */
    final ScheduledFuture<?> watchdog = MovieScraper.scheduler.schedule(() -> { }, 1, TimeUnit.HOURS);
    /**
     * JUnit makes a new test instance per method, so every test starts with a fresh, unsettled
     * guard and an empty outcome.
     */
    final ResolveContinuation guard = new ResolveContinuation(new AtomicBoolean(false), watchdog, outcome, 12);

    static HttpResponse response(int code, String host, String body) {
        // Headers are null, so these replies suit only handlers that read status, host and body.
        return new HttpResponse(code, host, null, body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void play25HDOpensTheRoutedStreamOfTheBestLink() throws Exception {
        // startSec 3 should reach the screen as mytv.start 3.0, and a movie page gives mytv.kind
        // "movie".
        assertEquals("resolve {\"started\":true}", call(MoviePlayerPlugin.class, "play25HD",
            "{\"sourceUrl\":\"https://25-hd.com/movie/test-movie\",\"title\":\"Test\",\"startSec\":3}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The expected URL already carries a routed host under the allowed suffix, which shows
        // that kind 13 rewrote the gateway authority.
        assertEquals("https://edge7.zmdb.net/hls/0123456789abcdef01234567/v1/_master?gw_enc=m101-key", intent.getStringExtra("mytv.url"));
        assertEquals("Test", intent.getStringExtra("mytv.title"));
        assertEquals("movie", intent.getStringExtra("mytv.kind"));
        assertEquals(3.0, intent.getDoubleExtra("mytv.start", -1), 0);
        assertEquals("https://25-hd.com/movie/test-movie", intent.getStringExtra("mytv.source"));
    }

    @Test
    public void play25HDTakesATvTitlesFirstEpisodeWithLinksAndKeepsAnUnroutedGateway() throws Exception {
        // No season or episode is chosen, so the first episode with links is picked: episode 2
        // here.
        assertEquals("resolve {\"started\":true}", call(MoviePlayerPlugin.class, "play25HD",
            "{\"sourceUrl\":\"https://25-hd.com/movie/test-series\"}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("mytv.episode", 0));
        // The page's first gateway URL fails normalizeHlsUrl; the routing reply for the second is a 404.
        assertEquals("https://g.zmdb.net/hls/cccccccccccccccccccccccc/s1e2/_master?gw_enc=t202", intent.getStringExtra("mytv.url"));
    }

    @Test
    public void describe25HDResolvesMovieAndTvDetails() throws Exception {
        // substring(8) drops the "resolve " prefix (seven letters and a space) to leave the JSON.
        JSONObject movie = new JSONObject(call(MoviePlayerPlugin.class, "describe25HD",
            "{\"sourceUrl\":\"https://25-hd.com/movie/test-movie\"}").substring(8));
        assertEquals("movie", movie.getString("mediaType"));
        assertEquals("m101", movie.getString("tmdbId"));
        assertEquals("หนังทดสอบ", movie.getString("titleThai"));
        assertEquals("[{\"language\":\"พากย์ไทย\",\"quality\":\"1080p\",\"server\":\"A\"}]", movie.getJSONArray("options").toString());
        JSONObject tv = new JSONObject(call(MoviePlayerPlugin.class, "describe25HD",
            "{\"sourceUrl\":\"https://25-hd.com/movie/test-series\"}").substring(8));
        JSONArray episodes = tv.getJSONArray("seasons").getJSONObject(0).getJSONArray("episodes");
        // Episode flags come through as given. A tv title has no options, and empty bootstrap
        // content yields only mediaType and tmdbId.
        assertFalse(episodes.getJSONObject(0).getBoolean("hasLinks"));
        assertTrue(episodes.getJSONObject(1).getBoolean("hasLinks"));
        assertFalse(tv.has("options"));
        assertEquals("{\"mediaType\":\"tv\",\"tmdbId\":\"x\"}",
            MovieScraper.buildDetailsJson(new TitleRef("x", "tv"), new JSONObject()).toString());
    }

    @Test
    public void eachStageFailureRejectsWithItsMessage() throws Exception {
        // One rejection per early stage: bad URL shape, missing option, failed page fetch and a
        // page without a player. None of them starts the screen.
        assertEquals("reject ลิงก์วิดีโอไม่ถูกต้อง", call(MoviePlayerPlugin.class, "play25HD", "{\"sourceUrl\":\"https://25-hd.com/\"}"));
        assertEquals("reject ไม่พบรายการวิดีโอที่รองรับ", call(MoviePlayerPlugin.class, "describe25HD", "{}"));
        assertEquals("reject โหลดรายการหนังไม่สำเร็จ", call(MoviePlayerPlugin.class, "play25HD", "{\"sourceUrl\":\"https://25-hd.com/movie/missing\"}"));
        assertEquals("reject ไม่พบตัวเล่นของเรื่องนี้", call(MoviePlayerPlugin.class, "describe25HD", "{\"sourceUrl\":\"https://25-hd.com/movie/no-player\"}"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        Outcome page = new Outcome();
        // A reply from an unexpected host fails with the page-load message, even though its body
        // holds an embed URL.
        new ResponseHandler(new ChainedErrorCallback(new ResolveContinuation(new AtomicBoolean(false), watchdog, page, 12)), null, 0)
            .onResponse(response(200, "evil.example", "https://zmdb.net/embed?id=a&type=movie"));
        assertEquals("โหลดรายการหนังไม่สำเร็จ", page.error);

        // The player-host link is VIP-only and the other link is on another host, so kind 20 finds
        // nothing playable.
        new ResponseTask(guard, new PlaybackChoice(), 20).onResponse(response(200, "zmdb.net",
            "{\"playerEmbedLinks\":[{\"embedUrl\":\"https://stream037.com/play/0123456789abcdef01234567\",\"isVipOnly\":true},"
                + "{\"embedUrl\":\"https://other.example/play/0123456789abcdef01234567\"}]}"));
        assertEquals("ไม่พบลิงก์ที่เล่นได้", outcome.error);
    }

    @Test
    public void theGuardSettlesOnceWhetherTheTimeoutOrTheResultComesFirst() {
        AtomicBoolean resolved = new AtomicBoolean(false);
        ResolveContinuation timedOut = new ResolveContinuation(resolved, watchdog, outcome, 12);
        // The timeout wins the shared flag first, so the later succeed is dropped and no value is
        // recorded.
        new BackgroundTask(resolved, outcome, "timeout", 3).run();
        timedOut.succeed("late");
        assertEquals("timeout", outcome.error);
        assertNull(outcome.value);

        Outcome first = new Outcome();
        AtomicBoolean settled = new AtomicBoolean(false);
        // This time the result wins: succeed cancels the watchdog, and the timeout that follows
        // does nothing.
        new ResolveContinuation(settled, watchdog, first, 12).succeed("stream");
        new BackgroundTask(settled, first, "timeout", 3).run();
        assertEquals("stream", first.value);
        assertNull(first.error);
        assertTrue(watchdog.isCancelled());
    }

    @Test
    public void pickBestLinkScoresLanguageThenQualityAndKeepsTheFirstOfATie() throws Exception {
        JSONArray links = new JSONArray("[{\"embedUrl\":\"https://stream037.com/play/aaaaaaaaaaaaaaaaaaaaaaaa\",\"language\":\"ซับไทย\",\"qualityLabel\":\"720p\"},"
            + "{\"embedUrl\":\"https://stream037.com/play/bbbbbbbbbbbbbbbbbbbbbbbb\",\"language\":\"พากย์ไทย\",\"qualityLabel\":\"1080p\"},"
            + "{\"embedUrl\":\"https://stream037.com/play/cccccccccccccccccccccccc\",\"language\":\"th\",\"qualityLabel\":\"1080p\"},"
            + "{\"embedUrl\":\"https://stream037.com/play/short\",\"language\":\"ซับไทย\",\"qualityLabel\":\"720p\"}]");
        // With quality "1080P" and no language, the second link wins over the first. This means
        // the quality comparison ignores case. The third link also matches but comes later, so the
        // tie keeps the first match.
        PlaybackChoice choice = new PlaybackChoice();
        choice.language = "";
        choice.quality = "1080P";
        assertTrue(MovieScraper.pickBestLink(links, choice).endsWith("bbbbbbbbbbbbbbbbbbbbbbbb"));
        // Matching the first link's language with no quality picks the first link. A null array
        // gives an empty link.
        choice.language = "ซับไทย";
        choice.quality = "";
        assertTrue(MovieScraper.pickBestLink(links, choice).endsWith("aaaaaaaaaaaaaaaaaaaaaaaa"));
        assertEquals("", MovieScraper.pickBestLink(null, choice));
    }

    @Test
    public void findFirstEpisodeSkipsEpisodesWithoutLinksOrNumber() throws Exception {
        // Episode 0 (no number) and episode 2 (hasLinks false) are skipped. Episode 3, with no
        // hasLinks key, counts, and season 0 is accepted, so the result is {0,3}. No seasons or
        // null content gives {0,0}.
        assertArrayEquals(new int[]{0, 3}, MovieScraper.findFirstEpisode(new JSONObject("{\"seasons\":[{\"seasonNumber\":0,\"episodes\":"
            + "[{\"episodeNumber\":0},{\"episodeNumber\":2,\"hasLinks\":false},{\"episodeNumber\":3}]}]}")));
        assertArrayEquals(new int[]{0, 0}, MovieScraper.findFirstEpisode(new JSONObject("{\"seasons\":[]}")));
        assertArrayEquals(new int[]{0, 0}, MovieScraper.findFirstEpisode(null));
    }

    @Test
    public void movieAndPlaylistUrlsMustMatchTheirShapesExactly() {
        assertTrue(MovieScraper.isMovieUrl("https://www.25-hd.com/movie/a"));
        // Rejected in turn: http scheme, empty path, query, port, user info, fragment, another
        // host and a non-URL.
        for (String url : new String[]{"http://25-hd.com/a", "https://25-hd.com/", "https://25-hd.com/a?page=2", "https://25-hd.com:8443/a",
            "https://u@25-hd.com/a", "https://25-hd.com/a#b", "https://26-hd.com/a", "not a url"}) {
            assertFalse(url, MovieScraper.isMovieUrl(url));
        }
        String hls = "https://g.zmdb.net/hls/0123456789abcdef01234567/v1/_master?gw_enc=k.1";
        assertEquals(hls, MovieScraper.normalizeHlsUrl(hls));
        // Each single change is rejected: an extra query parameter, a percent-escape, another
        // gateway host, a port, a fragment, a missing path segment and http.
        for (String url : new String[]{hls + "&x=1", hls.replace("k.1", "k%2F1"), hls.replace("g.zmdb", "h.zmdb"), hls.replace(".net", ".net:444"),
            hls + "#f", hls.replace("/v1/_master", "/_master"), hls.replace("https", "http")}) {
            assertEquals(url, "", MovieScraper.normalizeHlsUrl(url));
        }
    }

    @Test
    public void routingFallsBackToTheGatewayUrlUnlessAZmdbHostIsGiven() {
        String gateway = "https://g.zmdb.net/hls/0123456789abcdef01234567/v1/_master?gw_enc=k";
        Uri uri = Uri.parse(gateway);
        // A 200 reply whose host lies outside the allowed suffix still keeps the gateway URL.
        new ResolveContinuation(guard, gateway, uri, 13).onResponse(response(200, "g.zmdb.net", "{\"host\":\"edge.example.net\"}"));
        assertEquals(gateway, outcome.value);
        Outcome routed = new Outcome();
        new ResolveContinuation(new ResolveContinuation(new AtomicBoolean(false), watchdog, routed, 12), gateway, uri, 13)
            .onResponse(response(200, "g.zmdb.net", "{\"host\":\"e2.zmdb.net\"}"));
        // An allowed host replaces only the authority, so path and query stay as they were.
        assertEquals(gateway.replace("g.zmdb.net", "e2.zmdb.net"), routed.value);
        Outcome failed = new Outcome();
        // An error reply falls back to the gateway URL through succeed, not fail.
        new ResolveContinuation(new ResolveContinuation(new AtomicBoolean(false), watchdog, failed, 12), gateway, uri, 13).onError(new Exception("down"));
        assertEquals(gateway, failed.value);
    }
}
