/*
 * Kind 4 turns a title's bootstrap JSON into the details that describe25HD resolves.
 */
package tasks;

import androidx.emoji2.text.w_2;

import media.MovieScraper;
import media.SuccessCallback;
import media.TitleRef;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackTask implements SuccessCallback {
    public final int kind;
    public final w_2 callback;
    public final TitleRef titleRef;

    public CallbackTask(w_2 callback, TitleRef titleRef, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.titleRef = titleRef;
    }

    @Override
    public final void onSuccess(Object value) {
        try {
            callback.e(MovieScraper.buildDetailsJson(titleRef, (JSONObject) value));
        } catch (JSONException exception) {
            callback.C(exception);
        }
    }
}
