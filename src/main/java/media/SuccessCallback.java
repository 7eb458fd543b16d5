/*
 * One-method continuation receiving an untyped result that implementers cast as needed.
 */
package media;

public interface SuccessCallback {
    void onSuccess(Object value);
}
