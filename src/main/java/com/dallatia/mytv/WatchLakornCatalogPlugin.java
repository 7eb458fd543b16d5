/*
 * Exposes two promise-returning Capacitor methods to the web layer: one queries a catalog JSON API
 * for a chosen action and parameters, and the other turns an episode id into an HLS master
 * playlist URL using two chained requests. Both build their query through makeApiUrl, which
 * accepts only listed keys and in-range values, and both send requests through request, which adds
 * Accept, Origin and Referer headers. Replies reach static on*Result callbacks that forward to
 * instance handlers. Each handler requires a 2xx status from the site's own host before parsing,
 * then posts the result or rejects the call.
 */
package com.dallatia.mytv;

import android.net.Uri;

import callback.CallbackAdapter;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import media.HttpClient;
import media.HttpResponse;
import media.PluginCallTask;
import media.ResultCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import util.PluginCalls;

@CapacitorPlugin(name = "WatchLakornCatalog")
public class WatchLakornCatalogPlugin extends Plugin {
  private static final String API = "https://www.watchlakorn.org/api.php";
  private static final String ORIGIN = "https://www.watchlakorn.org";
  /**
   * Each set lists the only query keys its action accepts; makeApiUrl refuses params holding any
   * other key and appends only keys found here.
   */
  private static final Set<String> GET_ALL = new HashSet<>(Arrays.asList("group", "page", "limit"));
  private static final Set<String> GET_LATEST = new HashSet<>(Arrays.asList("page", "limit"));
  private static final Set<String> SEARCH = new HashSet<>(Arrays.asList("", "page", "limit"));
  private static final Set<String> DETAIL = new HashSet<>(Arrays.asList("", "category_id", "page", "limit"));
  @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
  public void fetchWatchLakorn(PluginCall call) {
    // A missing action comes back as null, which matches none of the checks below, so the call is
    // rejected.
    String action = call.getString("action", null);
    // get_player is not accepted here; it is only requested internally by resolveWatchLakorn.
    if (!"get_all".equals(action) && !"get_latest".equals(action) && !"search".equals(action) && !"get_series_detail".equals(action)) {
      call.reject("", null, null);
      return;
    }
    // Params may be absent, in which case the URL carries only the action.
    Uri url = makeApiUrl(action, call.getObject("params", null));
    if (url == null) {
      call.reject("", null, null);
      return;
    }
    // The callback receives either a response or an exception and is routed through the static
    // onFetchResult to the instance handler.
    request(url.toString(), "application/json", (r, e) -> onFetchResult(this, call, r, e));
  }
  public static void onFetchResult(WatchLakornCatalogPlugin self, PluginCall call, HttpResponse r, Exception e) { self.handleFetchResponse(call, r, e); }
  public static void finishFetch(PluginCall call, JSObject result) { call.resolve(result); }
  private void handleFetchResponse(PluginCall call, HttpResponse r, Exception e) {
    if (e != null) { PluginCalls.reject(this, call, ""); return; }
    // A reply from any other host is rejected along with non-2xx statuses; a 404 rejects with the
    // message "404".
    if (!valid(r) || r.statusCode < 200 || r.statusCode >= 300) { PluginCalls.reject(this, call, "" + r.statusCode); return; }
    try {
      JSONObject source = new JSONObject(r.bodyText());
      // Even a 2xx reply is rejected unless its JSON envelope has status "success".
      if (!"success".equals(source.optString("status"))) { PluginCalls.reject(this, call, ""); return; }
      // On success the whole response object is returned unchanged.
      JSObject result = JSObject.fromJSONObject(source);
      PluginCalls.post(this, new PluginCallTask(call, result, 7));
    } catch (Exception ex) { PluginCalls.reject(this, call, ""); }
  }

  @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
  public void resolveWatchLakorn(PluginCall call) {
    // A missing id defaults to 0, so absent, zero and negative ids are all rejected.
    int episodeId = call.getInt("episodeId", 0);
    if (episodeId < 1) { call.reject("", null, null); return; }
    JSObject params = new JSObject(); params.put("", episodeId);
    Uri uri = makeApiUrl("get_player", params);
    if (uri == null) { call.reject("", null, null); return; }
    request(uri.toString(), "application/json", (r, e) -> onPlayerResult(this, call, episodeId, r, e));
  }
  public static void onPlayerResult(WatchLakornCatalogPlugin self, PluginCall call, int episodeId, HttpResponse r, Exception e) { self.handlePlayerResponse(call, episodeId, r, e); }
  public static void onEpisodeResult(WatchLakornCatalogPlugin self, PluginCall call, int episodeId, HttpResponse r, Exception e) { self.handleEpisodeResponse(call, episodeId, r, e); }
  public static void finishResolve(PluginCall call, JSObject result) { call.resolve(result); }
  private void handlePlayerResponse(PluginCall call, int episodeId, HttpResponse r, Exception e) {
    if (e != null || !valid(r) || r.statusCode < 200 || r.statusCode >= 300) {
      PluginCalls.reject(this, call, ""); return; }
    try {
      JSONObject json = new JSONObject(r.bodyText());
      JSONObject video = json.optJSONObject("video");
      if (!"success".equals(json.optString("status")) || video == null)
        throw new Exception("invalid player");
      // stream_url is preferred, with playlist_url as the fallback and an empty string when
      // neither is present.
      String path = video.optString("stream_url", video.optString("playlist_url", ""));
      if (!path.matches("")) throw new Exception("invalid path");
      // The path is joined to the site origin, so the second request goes to the same host.
      Uri playlist = Uri.parse(ORIGIN + "/" + path);
      // The second request is chained here, and episodeId is carried along so the final result can
      // include it.
      request(playlist.toString(), "application/json", (pr, pe) -> onEpisodeResult(this, call, episodeId, pr, pe));
    } catch (Exception ex) { PluginCalls.reject(this, call, ""); }
  }
  private void handleEpisodeResponse(PluginCall call, int episodeId, HttpResponse r, Exception e) {
    if (e != null || !valid(r) || r.statusCode < 200 || r.statusCode >= 300) {
      PluginCalls.reject(this, call, ""); return; }
    try {
      // The second reply must be a JSON array of items that each carry a file or url field.
      JSONArray episodes = new JSONArray(r.bodyText());
      String stream = "";
      for (int i = 0; i < episodes.length(); i += 1) {
        JSONObject item = episodes.optJSONObject(i);
        if (item == null) continue;
        stream = validateHls(item.optString("file", item.optString("url", "")));
        if (!stream.isEmpty()) break;
      }
      // If no item passes, the throw is caught below and the call is rejected.
      if (stream.isEmpty()) throw new Exception("");
      JSObject result = new JSObject();
      result.put("url", stream);
      result.put("episodeId", episodeId);
      PluginCalls.post(this, new PluginCallTask(call, result, 6));
    } catch (Exception ex) { PluginCalls.reject(this, call, ""); }
  }
  // Returns null when params contain a key not allowed for the action or a value out of range.
  private static Uri makeApiUrl(String action, JSObject params) {
    // Any action other than the first three falls through to DETAIL, including get_player.
    Set<String> allowed = "get_all".equals(action) ? GET_ALL : "get_latest".equals(action) ? GET_LATEST :
        "search".equals(action) ? SEARCH : DETAIL;
    if (params != null) {
      JSONArray names = params.names();
      // Every key is checked before building, so a single unknown key rejects the whole request.
      if (names != null) for (int i = 0; i < names.length(); i += 1)
        if (!allowed.contains(names.optString(i))) return null;
    }
    Uri.Builder builder = Uri.parse(API).buildUpon().appendQueryParameter("action", action);
    // Iteration follows the allowed set rather than params, so the order of query parameters
    // follows HashSet iteration.
    if (params != null) for (String key : allowed) {
      if (!params.has(key)) continue;
      Object value = params.opt(key);
      // Null and JSON null values are skipped rather than rejected.
      if (value == null || value == JSONObject.NULL) continue;
      // Values are stringified and trimmed, then capped at 200 characters before any numeric
      // check.
      String encoded = String.valueOf(value).trim();
      if (encoded.length() > 200) return null;
      if ("page".equals(key)) {
        try {
          // page must parse within 1 to 10000; "0" and "abc" both yield null.
          if (Integer.parseInt(encoded) < 1 || Integer.parseInt(encoded) > 10000) return null;
        } catch (NumberFormatException ex) {
          return null;
        }
      }
      if ("limit".equals(key)) {
        try {
          // limit must lie between 1 and 100.
          if (Integer.parseInt(encoded) < 1 || Integer.parseInt(encoded) > 100) return null;
        } catch (NumberFormatException ex) {
          return null;
        }
      }
      if ("group".equals(key)) {
        try {
          // group must lie between 0 and 19, so "20" yields null.
          if (Integer.parseInt(encoded) < 0 || Integer.parseInt(encoded) > 19) return null;
        } catch (NumberFormatException ex) {
          return null;
        }
      }
      if ("".equals(key) || "category_id".equals(key)) {
        try {
          if (Integer.parseInt(encoded) < 1) return null;
        } catch (NumberFormatException ex) {
          return null;
        }
      }
      if ("".equals(key) && (encoded.length() < 2 || encoded.length() > 120)) return null;
      builder.appendQueryParameter(key, encoded);
    }
    return builder.build();
  }
  private void request(
      String url,
      String accept,
      ResultCallback callback
  ) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Accept", accept);
    headers.put("Origin", ORIGIN);
    headers.put("Referer", ORIGIN + "/");
    // The fetch runs asynchronously, and its outcome reaches the callback through the adapter.
    HttpClient.fetchAsync(
        url,
        headers,
        new CallbackAdapter(18, callback)
    );
  }
  private static boolean valid(HttpResponse response) {
    // The host must match exactly, case included, unlike the case-insensitive comparison in
    // validateHls.
    return "www.watchlakorn.org".equals(response.host);
  }
  // Accepts only plain https master playlists on the site's own host.
  private static String validateHls(String url) {
    try {
      Uri uri = Uri.parse(url);
      // getPath can return null, which is treated as an empty path so the regex check simply
      // fails.
      String path = uri.getPath() == null ? "" : uri.getPath();
      // A port of -1 means no explicit port was given. A query or fragment rejects the URL, and
      // the path needs at least one segment before /master.m3u8, so "/egde/master.m3u8" fails
      // while "/egde/show/ep2/master.m3u8" passes.
      if ("https".equalsIgnoreCase(uri.getScheme()) &&
          "www.watchlakorn.org".equalsIgnoreCase(uri.getHost()) &&
          uri.getPort() == -1 && uri.getQuery() == null && uri.getFragment() == null &&
          path.matches("(?i)^/(?:pegdeny|egde)/[A-Za-z0-9._~%+/=-]+/master\\.m3u8$")) {
        return uri.toString();
      }
    } catch (Exception ignored) {
    }
    // An empty string signals rejection, and parse errors also end up here.
    return "";
  }
}
