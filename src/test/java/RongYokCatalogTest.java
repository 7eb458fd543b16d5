/*
 * Checks RongYokCatalogPlugin's category, detail, image and resolve calls against the canned pages
 * that SiteTest's server serves. resolved() requires a resolve outcome and parses the JSON after
 * the prefix. Tests then read the server's request log through requests() to prove which paths
 * were fetched, and that rejected arguments cause no request at all. Failures reject with an empty
 * message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallatia.mytv.RongYokCatalogPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import sites.SitesServer;

public class RongYokCatalogTest extends SiteTest {
    JSONObject resolved(String method, String options) throws Exception {
        String outcome = call(RongYokCatalogPlugin.class, method, options);
        assertTrue(outcome, outcome.startsWith("resolve "));
        // Eight is the length of the "resolve " prefix.
        return new JSONObject(outcome.substring(8));
    }

    @Test
    public void categoryListsTheCardsWithoutAdvertImages() throws Exception {
        JSONObject page = resolved("fetchRongYok", "{\"action\":\"category\",\"params\":{\"category\":\"NEW\"}}");
        JSONArray items = page.getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("101", items.getJSONObject(0).getString(""));
        assertEquals("A l p h a", items.getJSONObject(0).getString("title"));
        assertEquals("https://rongyok.com/images/101.jpg", items.getJSONObject(0).getString("coverUrl"));
        assertEquals("https://rongyok.com/series/101/", items.getJSONObject(0).getString("seriesUrl"));
        assertEquals("B e t a", items.getJSONObject(1).getString("title"));
        // The second card's image is left out, so coverUrl is absent rather than empty.
        assertFalse(items.getJSONObject(1).has("coverUrl"));
        assertEquals(1, page.getInt("page"));
        assertTrue(page.getBoolean("hasNext"));
        // Page 3 of the default category has no next page.
        assertFalse(resolved("fetchRongYok", "{\"action\":\"category\",\"params\":{\"page\":3}}").getBoolean("hasNext"));
    }

    @Test
    public void detailNormalizesTheSeriesData() throws Exception {
        JSONObject detail = resolved("fetchRongYok", "{\"action\":\"detail\",\"params\":{\"seriesId\":7}}");
        assertEquals("G a m m a", detail.getString("title"));
        assertEquals("https://rongyok.com/images/7.jpg", detail.getString("coverUrl"));
        assertEquals("2024-02-01", detail.getString("updatedAt"));
        assertEquals("[{\"number\":1,\"\":501},{\"number\":2,\"\":502}]", detail.getJSONArray("episodes").toString());
        // totalEpisodes matches the two entries in the episodes list.
        assertEquals(2, detail.getInt("totalEpisodes"));
    }

    @Test
    public void imageComesBackAsAJpegDataUrl() throws Exception {
        // The prefix /9j/ is the base64 form of a JPEG's opening bytes, so the image data is
        // checked as well as the MIME type.
        assertTrue(resolved("fetchRongYokImage", "{\"url\":\"/images/101.jpg\"}").getString("dataUrl").startsWith("data:image/jpeg;base64,/9j/"));
    }

    @Test
    public void resolveRequestsTheEpisodeAndRejectsTheMedia() throws Exception {
        // One request is made for the episode page, and the call then rejects.
        assertEquals("reject ", call(RongYokCatalogPlugin.class, "resolveRongYok", "{\"seriesId\":7,\"episode\":1}"));
        assertEquals(List.of("/watch/playseries.php?series_id=71"), requests());
    }

    @Test
    public void badArgumentsRejectWithoutARequest() throws Exception {
        // Rejected arguments: an unknown category, page 0, page 116, seriesId 0, an unknown
        // action, an image on another host, an image with a query, and a resolve with no episode.
        for (String[] bad : new String[][]{{"fetchRongYok", "{\"action\":\"category\",\"params\":{\"category\":\"horror\"}}"},
            {"fetchRongYok", "{\"action\":\"category\",\"params\":{\"page\":0}}"}, {"fetchRongYok", "{\"action\":\"category\",\"params\":{\"page\":116}}"},
            {"fetchRongYok", "{\"action\":\"detail\",\"params\":{\"seriesId\":0}}"}, {"fetchRongYok", "{\"action\":\"list\"}"},
            {"fetchRongYokImage", "{\"url\":\"https://example.org/images/1.jpg\"}"}, {"fetchRongYokImage", "{\"url\":\"/images/1.jpg?w=1\"}"},
            {"resolveRongYok", "{\"seriesId\":7}"}}) {
            assertEquals(bad[1], "reject ", call(RongYokCatalogPlugin.class, bad[0], bad[1]));
        }
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void failedRepliesReject() throws Exception {
        // Page 115 is within range, since a request is made, but the reply fails.
        assertEquals("reject ", call(RongYokCatalogPlugin.class, "fetchRongYok", "{\"action\":\"category\",\"params\":{\"category\":\"all\",\"page\":115}}"));
        assertEquals("reject ", call(RongYokCatalogPlugin.class, "fetchRongYok", "{\"action\":\"detail\",\"params\":{\"seriesId\":8}}"));
        assertEquals("reject ", call(RongYokCatalogPlugin.class, "fetchRongYokImage", "{\"url\":\"/images/none.jpg\"}"));
        assertEquals(List.of("/category/all/page/115/", "/watch/?series_id=8", "/images/none.jpg"), requests());
        // A fresh site root holds a single image of 3,000,001 bytes.
        File site = Files.createTempDirectory("sites").toFile();
        File big = new File(site, "rongyok.com/images/big.jpg");
        big.getParentFile().mkdirs();
        Files.write(big.toPath(), new byte[3_000_001]);
        // SiteTest's @After shuts down whatever server the field holds, so the replacement started
        // here is closed too.
        server.shutdown();
        server = SitesServer.start(site);
        assertEquals("reject ", call(RongYokCatalogPlugin.class, "fetchRongYokImage", "{\"url\":\"/images/big.jpg\"}"));
        // The image is fetched and then rejected, so the size check is applied to the reply.
        assertEquals(List.of("/images/big.jpg"), requests());
    }
}
