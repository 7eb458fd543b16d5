/*
 * Kind 3 takes the TitleRef found on a movie page, fetches its bootstrap and then the link list
 * for the chosen season and episode. A tv title without a chosen season or episode gets its first
 * episode with links. Errors of both stages go to the same ResolveContinuation callback.
 */
package selection;

import media.ResolveContinuation;

import media.ChainedErrorCallback;
import media.MovieScraper;
import media.SuccessCallback;
import media.TitleRef;

import model.PlaybackChoice;

import org.json.JSONObject;

public final class ChoiceLinkHandler implements SuccessCallback {
    public final int kind;
    public final PlaybackChoice choice;
    public final ResolveContinuation callback;

    public ChoiceLinkHandler(PlaybackChoice choice, ResolveContinuation callback, int kind) {
        this.kind = kind;
        this.choice = choice;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object value) {
        TitleRef titleRef = (TitleRef) value;
        MovieScraper.fetchBootstrap(titleRef, bootstrap -> fetchLinks(titleRef, (JSONObject) bootstrap), new ChainedErrorCallback(callback));
    }

    private void fetchLinks(TitleRef titleRef, JSONObject bootstrap) {
        if ("tv".equals(titleRef.type) && (choice.season < 1 || choice.episode < 1)) {
            int[] first = MovieScraper.findFirstEpisode(bootstrap.optJSONObject("content"));
            choice.season = first[0];
            choice.episode = first[1];
        }
        MovieScraper.fetchLinks(titleRef, bootstrap.optString("token"), choice.season, choice.episode, choice, callback);
    }
}
