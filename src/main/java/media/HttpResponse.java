/*
 * Holder with final fields for one fetched response: status code, lower-cased host, headers and
 * raw body bytes, plus a helper that decodes the body as UTF-8 text.
 */
package media;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class HttpResponse {
    public final int statusCode;
    public final String host;
    public final Map headers;
    public final byte[] body;

    public HttpResponse(int statusCode, String host, HashMap headers, byte[] body) {
        this.statusCode = statusCode;
        // A null host becomes an empty string, so host comparisons never throw.
        this.host = host == null ? "" : host.toLowerCase();
        this.headers = headers;
        this.body = body;
    }

    public final String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
