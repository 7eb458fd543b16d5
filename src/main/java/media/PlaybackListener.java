/*
 * Player event listener for the playback activity. It keeps the loading text in step with player
 * state, applies the requested start position once, and finishes the activity when playback ends.
 * It reads and writes the activity's flags, handler, player and pending task directly, so those
 * must be set before events arrive.
 */
package media;

import android.os.Handler;
import android.view.View;

import com.dallatia.mytv.MoviePlayerPlugin;
import com.dallatia.mytv.PlaybackActivity;

import engine.PlayerEngine;
import playback.PlaybackError;
import playback.PlayerEvents;

public final class PlaybackListener implements PlayerEvents {
    public final PlaybackActivity activity;

    public PlaybackListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPlayingChanged(boolean playing) {
        if (playing) {
            activity.loadingText.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onError(PlaybackError error) {
        // Any playback error shows the same Thai not-ready message and leaves the player as is.
        activity.loadingText.setText("วิดีโอยังไม่พร้อมเล่นในขณะนี้");
        activity.loadingText.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onStateChanged(int state) {
        Handler handler = activity.handler;
        // State 2 shows the buffering text and returns early, skipping all ready-state work.
        if (state == 2) {
            activity.loadingText.setText("กำลังบัฟเฟอร์…");
            activity.loadingText.setVisibility(View.VISIBLE);
            return;
        }
        if (state == 3) {
            activity.loadingText.setVisibility(View.GONE);
            // Seek to the requested start position once, the first time the player is ready.
            if (!activity.startApplied) {
                // The startApplied flag is set first, so later ready events never seek again.
                activity.startApplied = true;
                double startPosition = activity.startPosition;
                // Seeks only when the start is positive and before the end; for example, 90.5 s in
                // a 600 s title seeks to 90500 ms, while 700 s is ignored. A negative duration
                // clamps to 0, so no seek happens.
                if (startPosition > 0.0) {
                    if (startPosition < Math.max(0.0, activity.player.getDurationMs() / 1000.0)) {
                        long positionMs = (long) (startPosition * 1000.0);
                        activity.player.seekTo(activity.player.getCurrentIndex(), positionMs, false);
                    }
                }
            }
            PlayerEngine player = activity.player;
            player.checkThread();
            // Recomputes audio focus with play-when-ready true and passes the result on: -1 maps
            // to reason 2, any other result to 1.
            int focusResult = player.audioFocus.update(player.getPlaybackState(), true);
            player.updatePlayWhenReady(focusResult, focusResult != -1 ? 1 : 2, true);
            // Removing before posting keeps at most one copy of the pending task queued.
            handler.removeCallbacks(activity.pendingTask);
            handler.post(activity.pendingTask);
            return;
        }
        // Only state 4 finishes the activity, and the stopped flag makes that happen once; a
        // dismissed activity skips it.
        if (state != 4 || activity.stopped || activity.dismissed) {
            return;
        }
        activity.stopped = true;
        // Clears every queued callback and message, so the pending task cannot run after finish.
        handler.removeCallbacksAndMessages(null);
        // Emits the final position and duration before finish() tears the activity down.
        MoviePlayerPlugin.emit("playbackEnded", activity.buildPlaybackData(activity.getPositionSeconds(), activity.getDurationSeconds()));
        activity.finish();
    }
}
