/*
 * Reply handler chosen by kind. Kind 20 takes the link list and fetches the best player page;
 * kind 21 takes that page and passes its gateway playlist URL on to routing. Every failure goes to
 * the ResolveContinuation callback's fail.
 */
package net;

import media.ResolveContinuation;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import media.HttpClient;
import media.HttpResponse;
import media.MovieScraper;
import media.ResponseCallback;

import model.PlaybackChoice;

import org.json.JSONObject;

public final class ResponseTask implements ResponseCallback {
    /** A gateway playlist URL inside a player page; normalizeHlsUrl then checks it whole. */
    public static final Pattern hlsUrlPattern = Pattern.compile("https://g\\.zmdb\\.net/hls/[^\\s\"'<>\\\\]+");

    public final int kind;
    public final ResolveContinuation callback;
    public final PlaybackChoice choice;

    public ResponseTask(ResolveContinuation callback, PlaybackChoice choice, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.choice = choice;
    }

    @Override
    public final void onError(Exception error) {
        // A transport error from either stage goes straight to fail. The kind 12 guard drops it if
        // a timeout or another outcome has already settled the chain.
        callback.fail(error);
    }

    @Override
    public final void onResponse(HttpResponse response) {
        switch (kind) {
            case 20:
                // A non-2xx link list fails with its own message before the body is parsed.
                if (response.statusCode < 200 || response.statusCode >= 300) {
                    callback.fail(new Exception("โหลดลิงก์วิดีโอไม่สำเร็จ"));
                    return;
                }
                String link;
                try {
                    // If the body is not a JSON object, the JSONException is caught below. A
                    // missing or non-array playerEmbedLinks gives optJSONArray null, which
                    // pickBestLink turns into an empty link, as the tests show.
                    link = MovieScraper.pickBestLink(new JSONObject(response.bodyText()).optJSONArray("playerEmbedLinks"), choice);
                } catch (Exception exception) {
                    callback.fail(exception);
                    return;
                }
                // An empty link means no candidate was chosen. In the test, the list's only
                // player-host link is VIP-only and the other link is on another host, so it lands
                // here.
                if (link.isEmpty()) {
                    callback.fail(new Exception("ไม่พบลิงก์ที่เล่นได้"));
                    return;
                }
                // The same guard and choice travel into a kind 21 task, which then handles the
                // player page requested as HTML.
                HashMap headers = MovieScraper.defaultHeaders();
                headers.put("Accept", "text/html");
                HttpClient.fetchAsync(link, headers, new ResponseTask(callback, choice, 21));
                return;
            default:
                // response.host comes from the connection's final URL after redirects. A link that
                // redirects to another host therefore fails here, as does any non-2xx page.
                if (!"stream037.com".equals(response.host) || response.statusCode < 200 || response.statusCode >= 300) {
                    callback.fail(new Exception("โหลดหน้าตัวเล่นไม่สำเร็จ"));
                    return;
                }
                // Entities are decoded first, so a URL written with escaped ampersands in the HTML
                // matches with plain ones.
                Matcher matcher = hlsUrlPattern.matcher(MovieScraper.decodeHtmlEntities(response.bodyText()));
                // Matches are tried in page order. One that normalizeHlsUrl rejects (returns
                // empty) is skipped, and the first accepted one goes on to routing.
                while (matcher.find()) {
                    String hlsUrl = MovieScraper.normalizeHlsUrl(matcher.group());
                    if (!hlsUrl.isEmpty()) {
                        MovieScraper.resolveGatewayUrl(callback, hlsUrl);
                        return;
                    }
                }
                // Reached when the page has no match or every match was rejected.
                callback.fail(new Exception("ไม่พบสตรีมของเรื่องนี้"));
                return;
        }
    }
}
