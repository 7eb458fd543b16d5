/*
 * Kind 4 turns a title's bootstrap JSON into the details that describe25HD resolves.
 */
package tasks;

import media.ResolveContinuation;

import media.MovieScraper;
import media.SuccessCallback;
import media.TitleRef;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackTask implements SuccessCallback {
    public final int kind;
    public final ResolveContinuation callback;
    public final TitleRef titleRef;

    public CallbackTask(ResolveContinuation callback, TitleRef titleRef, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.titleRef = titleRef;
    }

    @Override
    public final void onSuccess(Object value) {
        try {
            // The value is the bootstrap JSONObject. A JSONException from building the details
            // goes to fail. Both succeed and fail pass through the kind 12 guard, so only the
            // first outcome reaches describe25HD.
            callback.succeed(MovieScraper.buildDetailsJson(titleRef, (JSONObject) value));
        } catch (JSONException exception) {
            callback.fail(exception);
        }
    }
}
