/*
 * Interprets fetched responses for two scraping stages, selected by mode. Mode 0 requires an embed
 * page from one of two allowed hosts with a 2xx status, then pulls the title id and type out of
 * its HTML into a TitleRef. Any other mode requires a 2xx status and parses the body as a JSON
 * object. Results go to the success callback, and every failure goes to the shared error handler.
 */
package media;

import java.util.regex.Matcher;

import org.json.JSONObject;

public final class ResponseHandler implements ResponseCallback {
    public final int mode;
    public final ChainedErrorCallback errorHandler;
    public final SuccessCallback successCallback;

    public ResponseHandler(ChainedErrorCallback errorHandler, SuccessCallback successCallback, int mode) {
        this.mode = mode;
        this.errorHandler = errorHandler;
        this.successCallback = successCallback;
    }

    @Override
    public final void onError(Exception error) {
        // Both branches forward the error unchanged.
        switch (mode) {
            case 0: errorHandler.onError(error); break;
            default: errorHandler.onError(error); break;
        }
    }

    @Override
    public final void onResponse(HttpResponse response) {
        switch (mode) {
            case 0:
                String host = response.host;
                // HttpResponse already lower-cased the host, so exact comparison also covers
                // mixed-case hosts.
                boolean allowedHost = "25-hd.com".equals(host) || "www.25-hd.com".equals(host);
                // Only 200 to 299 passes; for example a 301 or 404 reports the Thai list-load
                // failure.
                if (!allowedHost || response.statusCode < 200 || response.statusCode >= 300) {
                    errorHandler.onError(new Exception("โหลดรายการหนังไม่สำเร็จ"));
                    return;
                }
                // Entities are decoded before matching, although the pattern also accepts the
                // encoded ampersand forms.
                Matcher matcher = MovieScraper.embedPattern.matcher(MovieScraper.decodeHtmlEntities(response.bodyText()));
                if (matcher.find()) {
                    // Group 1 is the id. Group 2 matches movie or tv in any case and is
                    // lower-cased, so later equality checks against "tv" work.
                    successCallback.onSuccess(new TitleRef(matcher.group(1), matcher.group(2).toLowerCase()));
                    return;
                }
                // A page without an embed link is reported as an error, not an empty success.
                errorHandler.onError(new Exception("ไม่พบตัวเล่นของเรื่องนี้"));
                return;
            default:
                if (response.statusCode < 200 || response.statusCode >= 300) {
                    errorHandler.onError(new Exception("โหลดตัวเลือกการเล่นไม่สำเร็จ"));
                    return;
                }
                // A body that is not a JSON object makes the constructor throw. Exceptions thrown
                // by the success callback itself are also caught here and reported to the error
                // handler.
                try {
                    successCallback.onSuccess(new JSONObject(response.bodyText()));
                    return;
                } catch (Exception exception) {
                    errorHandler.onError(exception);
                    return;
                }
        }
    }
}
