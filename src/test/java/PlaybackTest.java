/*
 * Drives MoviePlayerPlugin's playHLS and stop through the test host and checks the
 * PlaybackActivity screen that playHLS launches. open() sets the media length before launching the
 * screen, and idle() moves the main looper's clock forward so that playback position and delayed
 * player work advance. Events the plugin sends to JavaScript collect in the inherited events list
 * as "event <name> <json>" strings, and the tests read the first or last of them. The tests cover
 * the intent extras, buffering text, the one-time seek to the start position, progress, ended and
 * closed events, stop, and which stream URLs and series fields playHLS accepts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dallatia.mytv.MoviePlayerPlugin;
import com.dallatia.mytv.PlaybackActivity;
import com.dallatia.mytv.R;

import java.time.Duration;

import media.PlaybackListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PlaybackTest extends SiteTest {
    /**
     * A JSON fragment with no braces, spliced into each test's options. Its URL has the
     * watchlakorn /egde/.../master.m3u8 shape that playHLS accepts, while the variants rejected
     * further down differ from it by one part each.
     */
    static final String WATCH = "\"hlsUrl\":\"https://www.watchlakorn.org/egde/abc/master.m3u8\",\"playbackKind\":\"watch\",\"playbackId\":\"12\"";

    /** Opens the screen through playHLS as the host does, with a 12 s media. */
    @SuppressWarnings("unchecked")
    ActivityController<PlaybackActivity> open(String options) throws Exception {
        // The stub PlayerEngine reads this property once, when it is constructed, so it has to be
        // set before the screen launches.
        System.setProperty("player.lengthSec", "12");
        assertEquals("resolve {\"started\":true}", call(MoviePlayerPlugin.class, "playHLS", options));
        return (ActivityController<PlaybackActivity>) Host.launch(activity);
    }

    /**
     * The looper is paused under Robolectric, so posted and delayed tasks run only when its clock
     * is advanced here.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playHLSOpensTheScreenWithTheExtras() throws Exception {
        // The startSec of -5 comes back as a start extra of 0.0, so negative starts are clamped to
        // zero. The default of -1 passed to getDoubleExtra shows that the extra is actually
        // present.
        assertEquals("resolve {\"started\":true}", call(MoviePlayerPlugin.class, "playHLS",
            "{" + WATCH + ",\"episode\":2,\"title\":\"Ep\",\"startSec\":-5}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://www.watchlakorn.org/egde/abc/master.m3u8", intent.getStringExtra("mytv.url"));
        assertEquals("Ep", intent.getStringExtra("mytv.title"));
        assertEquals("watch", intent.getStringExtra("mytv.kind"));
        assertEquals("12", intent.getStringExtra("mytv.id"));
        assertEquals(2, intent.getIntExtra("mytv.episode", 0));
        assertEquals(0.0, intent.getDoubleExtra("mytv.start", -1), 0);
        // With no source option, the source extra is an empty string, not null.
        assertEquals("", intent.getStringExtra("mytv.source"));
    }

    @Test
    public void theScreenBuffersSeeksOnceReportsProgressAndEndsAtTheEnd() throws Exception {
        // The screen seeks to 4 s, and one idle second later the position is 5 s.
        PlaybackActivity screen = open("{" + WATCH + ",\"episode\":2,\"startSec\":4}").get();
        idle(1);
        assertEquals(View.GONE, screen.loadingText.getVisibility());
        assertEquals(5.0, screen.getPositionSeconds(), 0.1);
        // State 2 shows the buffering text and state 3 hides it again.
        new PlaybackListener(screen).onStateChanged(2);
        assertEquals("กำลังบัฟเฟอร์…", screen.loadingText.getText().toString());
        assertEquals(View.VISIBLE, screen.loadingText.getVisibility());
        // After a manual seek to 0, the next ready state leaves the position at 0, which shows
        // that startSec is applied only once.
        screen.player.seekTo(0, 0, false);
        new PlaybackListener(screen).onStateChanged(3);
        assertEquals(View.GONE, screen.loadingText.getVisibility());
        assertEquals(0.0, screen.getPositionSeconds(), 0.1);
        // Twenty seconds is past the 12 s length, so the media ends and the screen finishes.
        idle(20);
        assertTrue(screen.isFinishing());
        assertTrue(events.get(0).startsWith("event playbackProgress "));
        // The last event is the end event, and it reports the full length of 12 s as its position.
        JSONObject ended = new JSONObject(events.get(events.size() - 1).substring("event playbackEnded ".length()));
        assertEquals(12.0, ended.getDouble("position"), 0);
        assertEquals("watch", ended.getString("kind"));
        assertEquals(1, events.stream().filter(event -> event.startsWith("event playbackEnded")).count());
    }

    @Test
    public void aStartAtOrPastTheEndDoesNotSeekAndAnUnplayableUrlShowsTheError() throws Exception {
        // A start of 12 s equals the length, so no seek happens and one second of play gives 1 s.
        PlaybackActivity screen = open("{" + WATCH + ",\"episode\":1,\"startSec\":12}").get();
        idle(1);
        assertEquals(1.0, screen.getPositionSeconds(), 0.1);
        // The stub player accepts only http(s) URLs and posts an error for this one, which the
        // screen shows as its not-ready message.
        Intent intent = new Intent(activity, PlaybackActivity.class).putExtra("mytv.url", "file:///nothing");
        PlaybackActivity broken = org.robolectric.Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        idle(1);
        assertEquals("วิดีโอยังไม่พร้อมเล่นในขณะนี้", broken.loadingText.getText().toString());
        assertEquals(View.VISIBLE, broken.loadingText.getVisibility());
    }

    @Test
    public void theCloseButtonEmitsPlaybackClosedAndNoEndFollows() throws Exception {
        PlaybackActivity screen = open("{" + WATCH + ",\"episode\":3}").get();
        // Six idle seconds give the position 6 that the closed event carries.
        idle(6);
        screen.findViewById(R.id.close_button).performClick();
        // The second click must add no second closed event.
        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
        // Idling past the 12 s length checks that no end event follows a close.
        idle(20);
        String last = events.get(events.size() - 1);
        assertTrue(last, last.startsWith("event playbackClosed ") && last.contains("\"position\":6"));
        assertEquals(1, events.stream().filter(event -> event.startsWith("event playbackClosed")).count());
        assertFalse(events.stream().anyMatch(event -> event.startsWith("event playbackEnded")));
    }

    @Test
    public void stopClosesAnOpenScreenAndResolvesWithNoneOpen() throws Exception {
        ActivityController<PlaybackActivity> screen = open("{" + WATCH + ",\"episode\":1}");
        assertEquals("resolve {\"stopped\":true}", call(MoviePlayerPlugin.class, "stop", "{}"));
        assertTrue(screen.get().isFinishing());
        // Driving the lifecycle to destroy is what clears PlaybackActivity.instance, so a second
        // stop finds no screen and still resolves with stopped true.
        screen.pause().stop().destroy();
        assertNull(PlaybackActivity.instance);
        assertEquals("resolve {\"stopped\":true}", call(MoviePlayerPlugin.class, "stop", "{}"));
    }

    @Test
    public void playHLSAllowsOnlyKnownStreamShapesAndSeriesFields() throws Exception {
        // Valid rongyok series fields, so that any rejection below comes from the URL alone.
        String fields = ",\"playbackKind\":\"rongyok\",\"playbackId\":\"7\",\"episode\":1}";
        // Accepted shapes: a watchlakorn master.m3u8 under /pegdeny/, a discord attachment mp4
        // whose query is exactly ex, is and hm, a numeric video-api m3u8, and a zmdb hex-path
        // master with gw_enc.
        for (String url : new String[]{"https://www.watchlakorn.org/pegdeny/x/master.m3u8",
            "https://cdn.discordapp.com/attachments/1/2/ep3.mp4?ex=a&is=b&hm=c",
            "https://www.video-api.example/api/wow-drama/v1/play/42.m3u8",
            "https://g.zmdb.net/hls/0123456789abcdef01234567/v1/_master?gw_enc=k"}) {
            assertEquals(url, "resolve {\"started\":true}", call(MoviePlayerPlugin.class, "playHLS", "{\"hlsUrl\":\"" + url + "\"" + fields));
        }
        // Each of these breaks one rule: a query, an explicit port, a fragment, user info, plain
        // http, an unknown path, an extra query key, an encoded slash, a non-numeric id, or an
        // unknown host.
        for (String url : new String[]{"https://www.watchlakorn.org/egde/x/master.m3u8?a=1", "https://www.watchlakorn.org:443/egde/x/master.m3u8",
            "https://www.watchlakorn.org/egde/x/master.m3u8#t", "https://u@www.watchlakorn.org/egde/x/master.m3u8",
            "http://www.watchlakorn.org/egde/x/master.m3u8", "https://www.watchlakorn.org/other/x/master.m3u8",
            "https://cdn.discordapp.com/attachments/1/2/ep3.mp4?ex=a&is=b&hm=c&x=d", "https://cdn.discordapp.com/attachments/1/2/ep3.mp4?ex=a&is=b&hm=c%2F",
            "https://www.video-api.example/api/wow-drama/v1/play/x.m3u8", "https://example.org/egde/x/master.m3u8"}) {
            assertEquals(url, "reject ลิงก์ซีรีส์ไม่อยู่ในรายการที่รองรับ", call(MoviePlayerPlugin.class, "playHLS", "{\"hlsUrl\":\"" + url + "\"" + fields));
        }
        String hls = "{\"hlsUrl\":\"https://www.watchlakorn.org/egde/abc/master.m3u8\",";
        // Rejected series fields: kind movie, kind wow with no playbackId, and episode 0.
        for (String bad : new String[]{"\"playbackKind\":\"movie\",\"playbackId\":\"1\",\"episode\":1}",
            "\"playbackKind\":\"wow\",\"episode\":1}", "\"playbackKind\":\"watch\",\"playbackId\":\"1\",\"episode\":0}"}) {
            assertEquals(bad, "reject ข้อมูลซีรีส์ไม่ถูกต้อง", call(MoviePlayerPlugin.class, "playHLS", hls + bad));
        }
    }
}
