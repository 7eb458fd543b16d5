/*
 * Checks WatchLakornCatalogPlugin against the canned watchlakorn pages. fetchWatchLakorn resolves
 * with the API reply as it stands, and resolveWatchLakorn requests the player reply and then "/"
 * before it resolves with a master playlist URL. Invalid actions, keys or ranges reject without
 * any request. A failed reply rejects with an empty message or with the HTTP status.
 */
import static org.junit.Assert.assertEquals;

import com.dallatia.mytv.WatchLakornCatalogPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import sites.SitesServer;

public class WatchLakornCatalogTest extends SiteTest {
    String fetch(String options) throws Exception {
        return call(WatchLakornCatalogPlugin.class, "fetchWatchLakorn", options);
    }

    @Test
    public void fetchResolvesWithTheApiReply() throws Exception {
        assertEquals("resolve {\"status\":\"success\",\"data\":[{\"id\":1,\"title\":\"Series A\"},{\"id\":2,\"title\":\"Series B\"}]}",
            fetch("{\"action\":\"get_all\"}"));
        assertEquals("resolve {\"status\":\"success\",\"page\":2,\"data\":[{\"id\":3,\"title\":\"Series C\"}]}",
            fetch("{\"action\":\"get_latest\",\"params\":{\"page\":2}}"));
        assertEquals("resolve {\"status\":\"success\",\"series\":{\"title\":\"Series L\"},\"episodes\":[{\"ep\":1}]}",
            fetch("{\"action\":\"get_series_detail\",\"params\":{\"\":12}}"));
    }

    @Test
    public void resolveFollowsThePlayerReplyToTheFirstValidPlaylist() throws Exception {
        // The expected text has escaped slashes because org.json writes "/" as "\/".
        assertEquals("resolve {\"url\":\"https:\\/\\/www.watchlakorn.org\\/egde\\/ep12\\/master.m3u8\",\"episodeId\":12}",
            call(WatchLakornCatalogPlugin.class, "resolveWatchLakorn", "{\"episodeId\":12}"));
        assertEquals(List.of("/api.php?action=get_player&=12", "/"), requests());
    }

    @Test
    public void makeApiUrlRefusesUnknownActionsKeysAndValuesOutOfRange() throws Exception {
        // Rejected: get_player through fetch, group on get_latest, page 0, page 10001, a search
        // limit of 101, group 20, and a 201-character page value.
        for (String bad : new String[]{"{\"action\":\"get_player\"}", "{\"action\":\"get_latest\",\"params\":{\"group\":1}}",
            "{\"action\":\"get_all\",\"params\":{\"page\":0}}", "{\"action\":\"get_all\",\"params\":{\"page\":10001}}",
            "{\"action\":\"search\",\"params\":{\"limit\":101}}", "{\"action\":\"get_all\",\"params\":{\"group\":20}}",
            "{\"action\":\"get_all\",\"params\":{\"page\":\"" + "1".repeat(201) + "\"}}"}) {
            assertEquals(bad, "reject ", fetch(bad));
        }
        assertEquals("reject ", call(WatchLakornCatalogPlugin.class, "resolveWatchLakorn", "{\"episodeId\":0}"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void failedRepliesReject() throws Exception {
        assertEquals("reject ", fetch("{\"action\":\"get_all\",\"params\":{\"group\":5}}"));
        // Group 6 is in range and is requested, but its 404 reply comes back as the rejection
        // message.
        assertEquals("reject 404", fetch("{\"action\":\"get_all\",\"params\":{\"group\":6}}"));
        File site = Files.createTempDirectory("sites").toFile();
        File host = new File(site, "www.watchlakorn.org");
        host.mkdirs();
        // The player reply's stream_url is empty and the only file listed is an index.m3u8, so
        // after the same two requests resolve finds no valid playlist and rejects.
        Files.writeString(new File(host, "api.php?action=get_player&=13").toPath(), "{\"status\":\"success\",\"video\":{\"stream_url\":\"\"}}");
        Files.writeString(new File(host, "index").toPath(), "[{\"file\":\"https://www.watchlakorn.org/egde/ep13/index.m3u8\"}]");
        server.shutdown();
        server = SitesServer.start(site);
        assertEquals("reject ", call(WatchLakornCatalogPlugin.class, "resolveWatchLakorn", "{\"episodeId\":13}"));
        assertEquals(List.of("/api.php?action=get_player&=13", "/"), requests());
    }
}
