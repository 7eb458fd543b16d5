/*
 * Single-method callback taking a response and an error together in one call.
 */
package media;

public interface ResultCallback {
    void onResult(HttpResponse response, Exception error);
}
