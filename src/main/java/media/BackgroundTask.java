/*
 * Background task chosen by kind. Kind 2 performs one GET for HttpClient.fetchAsync and hands the
 * response, or the IOException that stopped it, to its ResponseCallback. Kind 3 is a resolver
 * timeout: if it is the first to set the shared flag, the callback gets the timeout message.
 */
package media;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public String url;
    public Map headers;
    public ResponseCallback responseCallback;
    public AtomicBoolean resolved;
    public ResolveCallback resolveCallback;
    public String message;

    public BackgroundTask(String url, Map headers, ResponseCallback responseCallback, int kind) {
        this.kind = kind;
        this.url = url;
        this.headers = headers;
        this.responseCallback = responseCallback;
    }

    public BackgroundTask(AtomicBoolean resolved, ResolveCallback resolveCallback, String message, int kind) {
        this.kind = kind;
        this.resolved = resolved;
        this.resolveCallback = resolveCallback;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                HttpResponse response;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    for (Object entry : headers.entrySet()) {
                        Map.Entry header = (Map.Entry) entry;
                        connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
                    }
                    connection.setInstanceFollowRedirects(true);
                    int code = connection.getResponseCode();
                    // 4xx and 5xx bodies come from the error stream.
                    byte[] body = HttpClient.readAllBytes(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
                    response = new HttpResponse(code, connection.getURL().getHost(), new HashMap(connection.getHeaderFields()), body);
                } catch (IOException error) {
                    responseCallback.onError(error);
                    return;
                }
                responseCallback.onResponse(response);
                break;
            default:
                if (resolved.compareAndSet(false, true)) {
                    resolveCallback.onError(new Exception(message));
                }
                break;
        }
    }
}
