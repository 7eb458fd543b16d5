/*
 * Links the embed-page step to the bootstrap step: a found TitleRef starts the bootstrap fetch,
 * and errors from either stage go to the same ResolveContinuation callback.
 */
package media;

import tasks.CallbackTask;

public final class ChainedErrorCallback implements SuccessCallback {
    public final ResolveContinuation callback;

    public ChainedErrorCallback(ResolveContinuation callback) {
        this.callback = callback;
    }

    public void onError(Exception error) {
        callback.fail(error);
    }

    @Override
    public void onSuccess(Object value) {
        TitleRef titleRef = (TitleRef) value;
        // A fresh ChainedErrorCallback with the same callback serves the bootstrap stage, so its
        // errors route identically.
        MovieScraper.fetchBootstrap(titleRef, new CallbackTask(callback, titleRef, 4), new ChainedErrorCallback(callback));
    }
}
