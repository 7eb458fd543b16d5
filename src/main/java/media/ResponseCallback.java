/*
 * Two-way outcome of an asynchronous fetch: a response, or the exception that stopped it.
 */
package media;

public interface ResponseCallback {
    void onResponse(HttpResponse response);
    void onError(Exception error);
}
