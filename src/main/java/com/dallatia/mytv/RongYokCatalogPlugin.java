/*
 * Scrapes a catalog web site for a Capacitor app: each of the three plugin methods checks its
 * JavaScript arguments, starts an asynchronous HTTP request to a fixed URL, and settles the call
 * from a response handler. Category pages are parsed with regular expressions into item objects.
 * Detail pages yield an embedded JSON literal that is normalized into the same item shape plus an
 * episode list. Images come back re-encoded as JPEG data URLs, and episode resolution returns a
 * media URL only after host, path and query checks. Each handler rejects with an empty message on
 * any network, host, status or parse failure.
 */
package com.dallatia.mytv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import callback.CallbackAdapter;
import util.PluginCalls;
import media.HttpClient;
import media.HttpResponse;
import media.ResultCallback;

@CapacitorPlugin(name = "RongYokCatalog")
public class RongYokCatalogPlugin extends Plugin {
    private static final String BASE = "https://rongyok.com";

    /**
     * Allowed category slugs; any other value makes fetchRongYok reject before a request is made.
     */
    private static final Set<String> CATEGORIES = new HashSet<>() {{
        this.add("new");
        this.add("all");
        this.add("thai");
        this.add("sub");
        this.add("popular");
    }};
    /**
     * Group 1 is the numeric series id from the card link and group 2 the link's inner HTML;
     * DOTALL with the lazy .*? keeps each match to one card across line breaks, and a card whose
     * link lacks the /series/<digits>/ form is skipped entirely.
     */
    private static final Pattern CARD = Pattern.compile(
        "<div\\s+class=\\\"movie-card\\\"[^>]*>\\s*<a\\s+href=\\\"/series/([0-9]+)/\\\"[^>]*>(.*?)</a>\\s*</div>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );
    /**
     * The src attribute must come before alt in the same tag; group 1 is the image path and group
     * 2 the alt text, which parseCategory uses as a fallback title.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src=\\\"([^\\\"]+)\\\"[^>]*alt=\\\"([^\\\"]*)\\\"[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern LANG = Pattern.compile("<div[^>]*class=\\\"lang-badge[^>]*>(.*?)</div>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<div[^>]*class=\\\"movie-tag\\\"[^>]*>(.*?)</div>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The lazy capture ends at the first "}" followed by ";", so a literal containing that
     * sequence earlier is cut short, fails JSON parsing, and the detail call rejects.
     */
    private static final Pattern SERIES_DATA = Pattern.compile("const\\s+seriesData\\s*=\\s*(\\{.*?\\});", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // Gambling advertisement keywords; matching titles and images are dropped.
    private static final Pattern AD = Pattern.compile("(?i)(ufabet|ufabomb|sbobet|sagame|sexygame|pgslot|slotxo|คาสิโน|บาคาร่า|สล็อต|พนัน|แทงบอล|ฝาก-ถอน|เครดิตฟรี)");
    /**
     * Anchored at both ends, so /attachments/123/456/ep7.mp4 matches while
     * /attachments/123/ep7.mp4 or a .mkv file does not.
     */
    private static final Pattern MEDIA_PATH = Pattern.compile("^/attachments/[0-9]+/[0-9]+/ep[0-9]+\\.mp4$", Pattern.CASE_INSENSITIVE);

    /**
     * These helpers resolve directly on the calling thread, whereas the handlers below hand
     * resolution to PluginCalls.post.
     */
    public static void resolveSuccess(PluginCall call, JSObject result) { call.resolve(result); }
    public static void detailSuccess(PluginCall call, JSObject result) { call.resolve(result); }
    public static void fetchSuccess(PluginCall call, JSObject result) { call.resolve(result); }
    public static void imageSuccess(PluginCall call, JSObject result) { call.resolve(result); }

    @PluginMethod(returnType = "promise")
    public void fetchRongYok(PluginCall call) {
        // The action string selects the branch; a missing or unknown action falls through to the
        // final reject.
        String action = call.getString("action", null);
        JSObject params = call.getObject("params", null);
        if ("category".equals(action)) {
            // Without params this defaults to category "new", page 1; the slug is lowercased, so
            // "THAI" is accepted as "thai".
            String category = params == null ? "new" : params.getString("category", "new").toLowerCase();
            int page = params == null ? 1 : params.optInt("page", 1);
            if (!CATEGORIES.contains(category) || page < 1 || page > 115) {
                call.reject("", null, null);
                return;
            }
            // Page 1 becomes /category/thai/ and page 3 becomes /category/thai/page/3/ once the
            // trailing slash is appended below.
            String path = page == 1 ? "/category/" + category : "/category/" + category + "/page/" + page;
            // The page number is captured so the handler can echo it and search the body for the
            // next page's link.
            this.request(BASE + path + "/", "text/html", (response, error) -> this.handleCategoryResponse(call, page, response, error));
            return;
        }
        if ("detail".equals(action)) {
            // Only ids from 1 to 999999999 are requested; a missing value defaults to 0 and
            // rejects.
            int seriesId = params == null ? 0 : params.optInt("seriesId", 0);
            if (seriesId < 1 || seriesId > 999999999) {
                call.reject("", null, null);
                return;
            }
            this.request(BASE + "/watch/?series_id=" + seriesId, "text/html", (response, error) -> this.handleDetailResponse(call, seriesId, response, error));
            return;
        }
        call.reject("", null, null);
    }

    @PluginMethod(returnType = "promise")
    public void fetchRongYokImage(PluginCall call) {
        String url = validateImage(call.getString("url", ""));
        if (url.isEmpty()) {
            call.reject("", null, null);
            return;
        }
        this.request(url, "image/*", (response, error) -> this.handleImageResponse(call, response, error));
    }

    @PluginMethod(returnType = "promise")
    public void resolveRongYok(PluginCall call) {
        // Both arguments default to 0, so a missing series id or episode rejects without a
        // request.
        int seriesId = call.getInt("seriesId", 0);
        int episode = call.getInt("episode", 0);
        if (seriesId < 1 || episode < 1) {
            call.reject("", null, null);
            return;
        }
        // Unlike the shared request overload, these headers ask for JSON and use the series watch
        // page as Referer.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Origin", BASE);
        headers.put("Referer", BASE + "/watch/?series_id=" + seriesId);
        this.request(BASE + "/watch/playseries.php?series_id=" + seriesId + "" + episode, headers, (response, error) -> this.handleResolveResponse(call, episode, response, error));
    }

    private void handleCategoryResponse(PluginCall call, int page, HttpResponse response, Exception error) {
        // Success needs no error, an accepted response host and a 2xx status; anything else
        // rejects.
        if (error == null && validSource(response) && response.statusCode >= 200 && response.statusCode < 300) {
            JSONArray items = parseCategory(response.bodyText());
            JSObject result = new JSObject();
            result.put("items", items);
            result.put("page", page);
            // For page 2 this searches for a /category/<slug>/page/3/ link; the slug part allows
            // only letters and hyphens.
            result.put("hasNext", Pattern.compile("/category/[a-z-]+/page/" + (page + 1) + "/", Pattern.CASE_INSENSITIVE).matcher(response.bodyText()).find());
            PluginCalls.post(this, () -> call.resolve(result));
            return;
        }
        PluginCalls.reject(this, call, "");
    }

    private void handleDetailResponse(PluginCall call, int seriesId, HttpResponse response, Exception error) {
        if (error != null || !validSource(response) || response.statusCode < 200 || response.statusCode >= 300) {
            PluginCalls.reject(this, call, "");
            return;
        }
        try {
            // Only the first seriesData literal is used; if it is missing or is invalid JSON, the
            // outer catch rejects.
            Matcher matcher = SERIES_DATA.matcher(response.bodyText());
            if (!matcher.find()) {
                throw new Exception("missing series data");
            }
            JSONObject result = normalizeDetail(new JSONObject(matcher.group(1)), seriesId);
            try {
                // The conversion has its own catch, so a failure there still rejects instead of
                // leaving the call pending.
                JSObject resultObj = JSObject.fromJSONObject(result);
                PluginCalls.post(this, () -> call.resolve(resultObj));
            } catch (Exception e) {
                PluginCalls.reject(this, call, "");
            }
        } catch (Exception exception) {
            PluginCalls.reject(this, call, "");
        }
    }

    private void handleImageResponse(PluginCall call, HttpResponse response, Exception error) {
        // Bodies over 3,000,000 bytes are rejected before decoding, bounding the memory the bitmap
        // decode can use.
        if (error != null || !validSource(response) || response.statusCode < 200 || response.statusCode >= 300 || response.body.length > 3000000) {
            PluginCalls.reject(this, call, "");
            return;
        }
        // decodeByteArray returns null for bytes it cannot decode, such as an HTML page served
        // with a 2xx status.
        Bitmap bitmap = BitmapFactory.decodeByteArray(response.body, 0, response.body.length);
        if (bitmap == null) {
            PluginCalls.reject(this, call, "");
            return;
        }
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Any decodable format is re-encoded as JPEG at quality 86, so every result has the
            // same data URL type; JPEG keeps no transparency.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 86, output);
            String dataUrl = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(output.toByteArray());
            JSObject result = new JSObject();
            result.put("dataUrl", dataUrl);
            PluginCalls.post(this, () -> call.resolve(result));
        } catch (Exception exception) {
            PluginCalls.reject(this, call, "");
        }
        // Reached after both success and compression failure, because the catch does not return;
        // the posted resolve holds only the encoded string.
        bitmap.recycle();
    }

    private void handleResolveResponse(PluginCall call, int episode, HttpResponse response, Exception error) {
        if (error != null || !validSource(response) || response.statusCode < 200 || response.statusCode >= 300) {
            PluginCalls.reject(this, call, "");
            return;
        }
        try {
            // The body must parse as a JSON object; otherwise the catch rejects.
            JSONObject json = new JSONObject(response.bodyText());
            if (!json.optBoolean("", false)) {
                throw new Exception("not ready");
            }
            // An empty result from validateMedia means the URL failed a check, which rejects the
            // call.
            String url = validateMedia(json.optString("video_url", ""));
            if (url.isEmpty()) {
                throw new Exception("invalid media");
            }
            JSObject result = new JSObject();
            result.put("url", url);
            result.put("episode", episode);
            PluginCalls.post(this, () -> call.resolve(result));
        } catch (Exception exception) {
            PluginCalls.reject(this, call, "");
        }
    }

    private static JSONObject normalizeDetail(JSONObject raw, int requestedId) {
        // The requested id is used when the payload has no id of its own.
        int id = raw.optInt("", requestedId);
        String rawTitle = clean(raw.optString("title", ""));
        String language = rawTitle.matches("") ? "" : rawTitle.matches("(?i).*\\s+sub$") ? "" : "";
        String title = rawTitle.replaceFirst("", "").trim();
        // item returns null only if a put throws; the empty replacement object still receives the
        // detail fields.
        JSONObject result = item(String.valueOf(id), title, language, raw.optString("poster_url", raw.optString("jpg_url", "")));
        if (result == null) {
            result = new JSONObject();
        }
        // A failing put ends this block silently, so a partially filled result is still returned.
        try {
            result.put("seriesUrl", BASE + "/series/" + id + "/");
            result.put("publishedAt", raw.optString("created_at", ""));
            result.put("updatedAt", raw.optString("updated_at", raw.optString("created_at", "")));
            result.put("totalEpisodes", raw.optInt("episodes_count", 0));
            JSONArray episodes = new JSONArray();
            JSONArray source = raw.optJSONArray("episodes");
            if (source != null) {
                for (int index = 0; index < source.length(); index++) {
                    JSONObject episode = source.optJSONObject(index);
                    if (episode != null) {
                        // Entries with a missing or non-positive number or id are dropped, so with
                        // numbers 1 and 0 only the first entry is kept.
                        int number = episode.optInt("episode_number", 0);
                        int episodeId = episode.optInt("", 0);
                        if (number > 0 && episodeId > 0) {
                            episodes.put(new JSONObject().put("number", number).put("", episodeId));
                        }
                    }
                }
            }
            result.put("episodes", episodes);
            // The total is raised to the count of kept episodes: reported 10 with 12 kept becomes
            // 12, while reported 12 with 10 kept stays 12.
            if (result.optInt("totalEpisodes", 0) < episodes.length()) {
                result.put("totalEpisodes", episodes.length());
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Cards are read in page order and each is handled on its own, so a malformed card drops only
     * itself.
     */
    private static JSONArray parseCategory(String source) {
        JSONArray items = new JSONArray();
        Matcher cardMatcher = CARD.matcher(source);
        while (cardMatcher.find()) {
            String id = cardMatcher.group(1);
            String card = cardMatcher.group(2);
            Matcher imageMatcher = IMAGE.matcher(card);
            Matcher langMatcher = LANG.matcher(card);
            Matcher tagMatcher = TAG.matcher(card);
            String imageUrl = imageMatcher.find() ? imageMatcher.group(1) : "";
            // The title comes from the movie-tag text, else from the image alt when an image
            // matched, else it stays empty; an empty or ad-matching title drops the card.
            String rawTitle = tagMatcher.find() ? tagMatcher.group(1) : imageUrl.isEmpty() ? "" : imageMatcher.group(2);
            String rawLanguage = langMatcher.find() ? langMatcher.group(1) : "";
            String title = clean(rawTitle);
            if (id != null && !title.isEmpty() && !AD.matcher(title).find()) {
                JSONObject item = item(id, title, rawLanguage, imageUrl);
                if (item != null) {
                    items.put(item);
                }
            }
        }
        return items;
    }

    /**
     * Builds the item shape shared by category and detail results; coverUrl is set only when
     * validateImage accepts the path, and the date and episode fields are placeholders that
     * normalizeDetail overwrites; returns null if any put throws.
     */
    private static JSONObject item(String id, String title, String rawLanguage, String imagePath) {
        try {
            JSONObject item = new JSONObject();
            item.put("", id);
            item.put("title", title);
            item.put("name", title);
            item.put("language", rawLanguage == null ? "" : clean(rawLanguage));
            String imageUrl = validateImage(imagePath);
            if (!imageUrl.isEmpty()) {
                item.put("coverUrl", imageUrl);
            }
            item.put("seriesUrl", BASE + "/series/" + id + "/");
            item.put("publishedAt", "");
            item.put("updatedAt", "");
            item.put("episodes", new JSONArray());
            item.put("totalEpisodes", 0);
            return item;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The default headers send the given Accept type, the site as Origin and the site root as
     * Referer.
     */
    private void request(String url, String accept, ResultCallback callback) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", accept);
        headers.put("Origin", BASE);
        headers.put("Referer", BASE + "/");
        this.request(url, headers, callback);
    }

    private void request(String url, Map<String, String> headers, ResultCallback callback) {
        // The fetch result reaches the handler through a CallbackAdapter wrapped around the given
        // callback.
        HttpClient.fetchAsync(url, headers, new CallbackAdapter(18, callback));
    }

    private static boolean validSource(HttpResponse response) {
        return "rongyok.com".equals(response.host) || "".equals(response.host);
    }

    // Accepts only plain https image paths on the catalog host.
    private static String validateImage(String value) {
        if (value == null) {
            return "";
        }
        String candidate = value.trim();
        if (candidate.startsWith("//")) {
            candidate = "https:" + candidate;
        }
        if (candidate.startsWith("/")) {
            candidate = BASE + candidate;
        } else if (candidate.startsWith("images/")) {
            candidate = BASE + "/" + candidate;
        }
        try {
            Uri uri = Uri.parse(candidate);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            // An explicit port, a query string or a fragment refuses the URL, so
            // .../images/a.jpg?w=200 yields "", as does any path outside /images/.
            if (
                ("rongyok.com".equals(host) || "".equals(host))
                    && "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getPort() == -1
                    && uri.getQuery() == null
                    && uri.getFragment() == null
                    && uri.getPath().startsWith("/images/")
                    && !AD.matcher(uri.toString()).find()
            ) {
                return uri.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    // Accepts only episode files on the media CDN carrying all three required query parameters.
    private static String validateMedia(String value) {
        try {
            Uri uri = Uri.parse(value);
            // getPath can be null for an opaque URI; the empty default then fails MEDIA_PATH.
            String path = uri.getPath() == null ? "" : uri.getPath();
            if (
                "https".equalsIgnoreCase(uri.getScheme())
                    && "cdn.discordapp.com".equalsIgnoreCase(uri.getHost())
                    && uri.getPort() == -1
                    && uri.getFragment() == null
                    && MEDIA_PATH.matcher(path).matches()
            ) {
                Set<String> names = new HashSet<>();
                // Each required query parameter must be present and match its pattern; the first
                // that fails returns "".
                for (String name : new String[] {"", "", ""}) {
                    String item = uri.getQueryParameter(name);
                    if (item == null || !item.matches("")) {
                        return "";
                    }
                    names.add(name);
                }
                if (names.size() == 3) {
                    return uri.toString();
                }
                return "";
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private static String clean(String value) {
        if (value == null) {
            return "";
        }
        // Legacy-mode HTML parsing turns entities such as &amp; into characters and drops tags
        // before whitespace is replaced and trimmed; null input yields "".
        return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY)
            .toString()
            .replaceAll("", " ")
            .trim();
    }
}
