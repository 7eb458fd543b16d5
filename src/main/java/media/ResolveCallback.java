/*
 * Resolver outcome: an error, or a success value whose type each caller decides.
 */
package media;

public interface ResolveCallback {
    void onError(Exception error);
    void onSuccess(Object value);
}
