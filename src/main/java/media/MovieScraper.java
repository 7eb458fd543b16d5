/*
 * Scrapes a movie site in stages and picks a playable stream. fetchEmbedPage checks a page URL and
 * loads its HTML, whose embed link yields a TitleRef. fetchBootstrap then loads title metadata,
 * which buildDetailsJson and findFirstEpisode turn into app data. fetchLinks requests the link
 * list with a bearer token, and pickBestLink chooses one player URL from it. resolveGatewayUrl and
 * normalizeHlsUrl vet the gateway and playlist URLs, and every request carries defaultHeaders.
 */
package media;

import android.net.Uri;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;

import model.PlaybackChoice;
import net.ResponseTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MovieScraper {
    /**
     * Captures the title id in group 1 and the media type in group 2. The ampersand between the
     * parameters may be raw or HTML-encoded.
     */
    public static final Pattern embedPattern = Pattern.compile(
            "https://zmdb\\.net/embed\\?id=([0-9A-Za-z_-]+)(?:&amp;|&#038;|&)type=(movie|tv)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Accepted player path: /play/ followed by exactly 24 hex digits, matched against the whole
     * path.
     */
    public static final Pattern playPathPattern = Pattern.compile(
            "^/play/[a-f0-9]{24}$", Pattern.CASE_INSENSITIVE);
    /**
     * Accepted playlist path: /hls/, 24 hex digits, any non-empty middle, then a final /_master.
     */
    public static final Pattern hlsPathPattern = Pattern.compile(
            "^/hls/[a-f0-9]{24}/.+/_master$", Pattern.CASE_INSENSITIVE);
    /**
     * One scheduler thread from NamedThreadFactory kind 0, so it is a daemon named for resolver
     * timeouts.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            new NamedThreadFactory(0));

    /**
     * Looks up routing for a gateway URL. When its gw_enc parameter passes the character check, it
     * fetches the routing JSON for that value with a kind 13 ResolveContinuation. Otherwise, or if
     * parsing throws, it passes the original URL to callback.succeed.
     */
    public static void resolveGatewayUrl(ResolveContinuation callback, String vpnGatewayUrl) {
        try {
            Uri uri = Uri.parse(vpnGatewayUrl);
            String gwEnc = uri.getQueryParameter("gw_enc");
            // Only letters, digits and . _ ~ - pass; for example abc-1.2 is fetched, while a value
            // containing % or / takes the fallback.
            if (gwEnc == null || !gwEnc.matches("[A-Za-z0-9._~-]+")) {
                callback.succeed(vpnGatewayUrl);
            } else {
                HttpClient.fetchAsync(Uri.parse("https://g.zmdb.net/hls/playback-routing.json").buildUpon()
                        .appendQueryParameter("gw_enc", gwEnc)
                        .build().toString(), defaultHeaders(), new ResolveContinuation(callback, vpnGatewayUrl, uri, 13));
            }
        } catch (Exception exception) {
            // A parse failure takes the same fallback as an invalid parameter.
            callback.succeed(vpnGatewayUrl);
        }
    }

    // Lowest score wins: preferred language first, then dubbed, subtitled, other; a quality mismatch adds 10.
    public static String pickBestLink(JSONArray links, PlaybackChoice choice) {
        String preferredLanguage = choice.language;
        if (links == null) {
            // A missing list gives an empty string, the same result as a list with no acceptable
            // link.
            return "";
        }
        String bestUrl = "";
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            // VIP-only entries are skipped before scoring.
            if (link != null && !link.optBoolean("isVipOnly", false)) {
                String embedUrl = decodeHtmlEntities(link.optString("embedUrl", ""));
                String host = Uri.parse(embedUrl).getHost();
                String path = Uri.parse(embedUrl).getPath();
                // Only links on one fixed host with a /play/ path matching playPathPattern become
                // candidates.
                if ("stream037.com".equalsIgnoreCase(host)) {
                    if (path != null && playPathPattern.matcher(path).matches()) {
                        String language = link.optString("language", "").toLowerCase();
                        String qualityLabel = link.optString("qualityLabel", "").toLowerCase();
                        int score;
                        // With a preferred language set, a matching link scores 0 and any other
                        // scores 100. Without one, dubbed or "th" links score 0, subtitled 1 and
                        // others 2. For example, with no preferred language and quality 1080p, a
                        // subtitled 720p link scores 11 and a dubbed 1080p link scores 0.
                        if (preferredLanguage != null && !preferredLanguage.isEmpty() && !language.equals(preferredLanguage.toLowerCase())) {
                            score = 100;
                        } else if ((preferredLanguage != null && !preferredLanguage.isEmpty()) || language.contains("พากย์") || language.equals("th")) {
                            score = 0;
                        } else if (language.contains("ซับ") || language.contains("subtitle")) {
                            score = 1;
                        } else {
                            score = 2;
                        }
                        String preferredQuality = choice.quality;
                        if (preferredQuality != null && !preferredQuality.isEmpty() && !qualityLabel.equals(preferredQuality.toLowerCase())) {
                            score += 10;
                        }
                        // Strict less-than keeps the first link when scores tie.
                        if (score < bestScore) {
                            bestScore = score;
                            bestUrl = embedUrl;
                        }
                    }
                }
            }
        }
        return bestUrl;
    }

    /**
     * Requests bootstrap metadata for the title's id and type; the mode 1 handler parses the reply
     * as JSON for the success callback.
     */
    public static void fetchBootstrap(TitleRef titleRef, SuccessCallback successCallback, ChainedErrorCallback chainedErrorCallback) {
        HttpClient.fetchAsync(Uri.parse("https://zmdb.net/api/embed/bootstrap").buildUpon()
                .appendQueryParameter("id", titleRef.id)
                .appendQueryParameter("type", titleRef.type)
                .build().toString(), defaultHeaders(), new ResponseHandler(chainedErrorCallback, successCallback, 1));
    }

    /**
     * Replaces only the five listed entities, one pass each, in order. Because &amp; goes first,
     * "&amp;quot;" becomes "&quot;" and then a double quote.
     */
    public static String decodeHtmlEntities(String text) {
        return text.replace("&amp;", "&")
                .replace("&#038;", "&")
                .replace("&#x26;", "&")
                .replace("&quot;", "\"")
                .replace("&#039;", "'");
    }

    public static void fetchEmbedPage(String playerUrl, SuccessCallback successCallback, ChainedErrorCallback chainedErrorCallback) {
        // Invalid page URLs fail at once on the calling thread, before any request is queued.
        if (!isMovieUrl(playerUrl)) {
            chainedErrorCallback.onError(new Exception("ไม่พบรายการวิดีโอที่รองรับ"));
            return;
        }
        HashMap headers = defaultHeaders();
        // Asks for HTML because the mode 0 handler regex-scans the page body.
        headers.put("Accept", "text/html,application/xhtml+xml");
        HttpClient.fetchAsync(playerUrl, headers, new ResponseHandler(chainedErrorCallback, successCallback, 0));
    }

    /**
     * Scans seasons and episodes in array order. It returns {season, episode} for the first
     * episode with a positive number whose hasLinks is not false; {0, 0} means none was found.
     */
    public static int[] findFirstEpisode(JSONObject content) {
        if (content == null) {
            return new int[]{0, 0};
        }
        JSONArray seasons = content.optJSONArray("seasons");
        if (seasons == null) {
            return new int[]{0, 0};
        }
        for (int i = 0; i < seasons.length(); i++) {
            JSONObject season = seasons.optJSONObject(i);
            if (season != null) {
                // The season number is not checked, so a season 0 entry can be returned, for
                // example {0, 3}.
                int seasonNumber = season.optInt("seasonNumber", 0);
                JSONArray episodes = season.optJSONArray("episodes");
                if (episodes != null) {
                    for (int i2 = 0; i2 < episodes.length(); i2++) {
                        JSONObject episode = episodes.optJSONObject(i2);
                        // A missing hasLinks counts as true.
                        if (episode != null && episode.optInt("episodeNumber", 0) > 0 && episode.optBoolean("hasLinks", true)) {
                            return new int[]{seasonNumber, episode.optInt("episodeNumber")};
                        }
                    }
                }
            }
        }
        return new int[]{0, 0};
    }

    public static boolean isMovieUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            boolean allowedHost = "25-hd.com".equals(host) || "www.25-hd.com".equals(host);
            // Requires https, one of two hosts, the default port, and no user info, query or
            // fragment. For example, a title page path passes, while the bare root or any URL with
            // ?page= fails.
            if ("https".equalsIgnoreCase(uri.getScheme()) && allowedHost && uri.getPort() == -1 && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null && uri.getPath() != null) {
                if (!"/".equals(uri.getPath())) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static void fetchLinks(TitleRef titleRef, String token, int season, int episode, PlaybackChoice choice, ResolveContinuation callback) {
        Uri.Builder builder = Uri.parse("https://zmdb.net/api/embed/links").buildUpon()
                .appendQueryParameter("id", titleRef.id)
                .appendQueryParameter("type", titleRef.type);
        // Season and episode are added only when both are positive; passing 0, 0 requests links
        // for the title itself.
        if (season > 0 && episode > 0) {
            builder.appendQueryParameter("season", String.valueOf(season))
                    .appendQueryParameter("episode", String.valueOf(episode));
        }
        HashMap headers = defaultHeaders();
        // token must be non-null, because String.concat throws NullPointerException on null.
        headers.put("Authorization", "Bearer ".concat(token));
        headers.put("Accept", "application/json");
        // The reply goes to a ResponseTask of kind 20 together with the playback choice and
        // callback.
        HttpClient.fetchAsync(builder.build().toString(), headers, new ResponseTask(callback, choice, 20));
    }

    /**
     * Each non-VIP link becomes trimmed language, quality and server labels. Entries with all
     * three empty are dropped, so the result can be shorter than the input.
     */
    public static JSONArray buildLinkOptions(JSONArray links) throws JSONException {
        JSONArray options = new JSONArray();
        if (links != null) {
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.optJSONObject(i);
                if (link != null && !link.optBoolean("isVipOnly", false)) {
                    String language = link.optString("language", "").trim();
                    String qualityLabel = link.optString("qualityLabel", "").trim();
                    String serverLabel = link.optString("serverLabel", "").trim();
                    if (!language.isEmpty() || !qualityLabel.isEmpty() || !serverLabel.isEmpty()) {
                        options.put(new JSONObject().put("language", language).put("quality", qualityLabel).put("server", serverLabel));
                    }
                }
            }
        }
        return options;
    }

    /**
     * mediaType and tmdbId are always present; without a content object the result stops there.
     */
    public static JSONObject buildDetailsJson(TitleRef titleRef, JSONObject bootstrap) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        String mediaType = titleRef.type;
        jsonObject.put("mediaType", mediaType);
        jsonObject.put("tmdbId", titleRef.id);
        JSONObject content = bootstrap.optJSONObject("content");
        if (content == null) {
            return jsonObject;
        }
        jsonObject.put("isComingSoon", content.optBoolean("isComingSoon", false));
        jsonObject.put("title", content.optString("title", ""));
        jsonObject.put("titleThai", content.optString("titleTh", ""));
        jsonObject.put("year", content.optInt("year", 0));
        jsonObject.put("posterPath", content.optString("posterPath", ""));
        // tv titles get a seasons list; any other type gets one options list built from the
        // title-level links.
        if ("tv".equals(mediaType)) {
            JSONArray seasonsOut = new JSONArray();
            JSONArray seasons = content.optJSONArray("seasons");
            if (seasons != null) {
                for (int i = 0; i < seasons.length(); i++) {
                    JSONObject season = seasons.optJSONObject(i);
                    if (season != null) {
                        int seasonNumber = season.optInt("seasonNumber", 0);
                        // Seasons below 1 are left out here, unlike findFirstEpisode, which
                        // accepts them.
                        if (seasonNumber >= 1) {
                            JSONObject seasonOut = new JSONObject().put("season", seasonNumber);
                            JSONArray episodesOut = new JSONArray();
                            JSONArray episodes = season.optJSONArray("episodes");
                            if (episodes != null) {
                                for (int i2 = 0; i2 < episodes.length(); i2++) {
                                    JSONObject episode = episodes.optJSONObject(i2);
                                    if (episode != null) {
                                        int episodeNumber = episode.optInt("episodeNumber", 0);
                                        if (episodeNumber >= 1) {
                                            JSONArray options = buildLinkOptions(episode.optJSONArray("playerEmbedLinks"));
                                            // When the field is absent, hasLinks falls back to
                                            // whether any options were built; for example it is
                                            // true with two option entries.
                                            episodesOut.put(new JSONObject().put("episode", episodeNumber).put("title", episode.optString("title", "")).put("hasLinks", episode.optBoolean("hasLinks", options.length() > 0)).put("options", options));
                                        }
                                    }
                                }
                            }
                            seasonOut.put("episodes", episodesOut);
                            seasonsOut.put(seasonOut);
                        }
                    }
                }
            }
            jsonObject.put("seasons", seasonsOut);
        } else {
            jsonObject.put("options", buildLinkOptions(content.optJSONArray("playerEmbedLinks")));
        }
        return jsonObject;
    }

    /**
     * Returns the URL unchanged only when it is https on the gateway host with the default port,
     * no user info or fragment, a path matching hlsPathPattern, and gw_enc as its only query name.
     * Anything else, including a parse error, gives an empty string.
     */
    public static String normalizeHlsUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            String path = uri.getPath() == null ? "" : uri.getPath();
            if ("https".equalsIgnoreCase(uri.getScheme()) && "g.zmdb.net".equals(host) && uri.getPort() == -1 && uri.getUserInfo() == null && uri.getFragment() == null && hlsPathPattern.matcher(path).matches()) {
                String gwEnc = uri.getQueryParameter("gw_enc");
                // The names set counts a repeated gw_enc once, so size() == 1 rejects only extra,
                // different parameter names.
                if (gwEnc != null && gwEnc.matches("[A-Za-z0-9._~-]+") && uri.getQueryParameterNames().size() == 1) {
                    return uri.toString();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Each call returns a new mutable map, so callers can add headers without affecting other
     * requests.
     */
    public static HashMap defaultHeaders() {
        HashMap map = new HashMap();
        map.put("Origin", "https://zmdb.net");
        map.put("Referer", "https://zmdb.net/");
        map.put("User-Agent", "MY-TV-Android/1.0.11");
        return map;
    }
}
