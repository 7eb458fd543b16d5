/*
 * Turns the two-way fetch outcome into one ResultCallback call: (response, null) or (null, error).
 */
package callback;

import media.HttpResponse;
import media.ResponseCallback;
import media.ResultCallback;

public final class CallbackAdapter implements ResponseCallback {
    public final int kind;
    public final ResultCallback callback;

    public CallbackAdapter(int kind, ResultCallback callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onResponse(HttpResponse response) {
        callback.onResult(response, null);
    }

    @Override
    public final void onError(Exception error) {
        callback.onResult(null, error);
    }
}
