/*
 * Player event listener for the playback activity. It keeps the loading text in step with player
 * state, applies the requested start position once, and finishes the activity when playback ends.
 * It reads and writes the activity's flags, handler, player and pending task directly, so those
 * must be set before events arrive.
 */
package media;

import android.os.Handler;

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
            // 8 is View.GONE; the 0 used below is View.VISIBLE.
            activity.loadingText.setVisibility(8);
        }
    }

    @Override
    public final void onError(PlaybackError error) {
        // Any playback error shows the same Thai not-ready message and leaves the player as is.
        activity.loadingText.setText("วิดีโอยังไม่พร้อมเล่นในขณะนี้");
        activity.loadingText.setVisibility(0);
    }

    @Override
    public final void onStateChanged(int state) {
        PlaybackActivity playbackActivity = activity;
        Runnable runnable = playbackActivity.pendingTask;
        Handler handler = playbackActivity.handler;
        // State 2 shows the buffering text and returns early, skipping all ready-state work.
        if (state == 2) {
            playbackActivity.loadingText.setText("กำลังบัฟเฟอร์…");
            playbackActivity.loadingText.setVisibility(0);
            return;
        }
        if (state == 3) {
            playbackActivity.loadingText.setVisibility(8);
            // Seek to the requested start position once, the first time the player is ready.
            if (!playbackActivity.ended) {
                // The ended flag is set first, so later ready events never seek again.
                playbackActivity.ended = true;
                double startPosition = playbackActivity.startPosition;
                // Seeks only when the start is positive and before the end; for example, 90.5 s in
                // a 600 s title seeks to 90500 ms, while 700 s is ignored. A negative duration
                // clamps to 0, so no seek happens.
                if (startPosition > 0.0) {
                    if (startPosition < Math.max(0.0, playbackActivity.player.getDurationMs() / 1000.0)) {
                        PlayerEngine seekPlayer = playbackActivity.player;
                        long positionMs = (long) (playbackActivity.startPosition * 1000.0);
                        seekPlayer.seekTo(seekPlayer.getCurrentIndex(), positionMs, false);
                    }
                }
            }
            PlayerEngine player = playbackActivity.player;
            player.checkThread();
            // Recomputes audio focus with play-when-ready true and passes the result on: -1 maps
            // to reason 2, any other result to 1.
            int focusResult = player.audioFocus.update(player.getPlaybackState(), true);
            player.updatePlayWhenReady(focusResult, focusResult != -1 ? 1 : 2, true);
            // Removing before posting keeps at most one copy of the pending task queued.
            handler.removeCallbacks(runnable);
            handler.post(runnable);
            return;
        }
        // Only state 4 finishes the activity, and the stopped flag makes that happen once; a
        // dismissed activity skips it.
        if (state != 4 || playbackActivity.stopped || playbackActivity.dismissed) {
            return;
        }
        playbackActivity.stopped = true;
        // Clears every queued callback and message, so the pending task cannot run after finish.
        handler.removeCallbacksAndMessages(null);
        // Emits the final position and duration before finish() tears the activity down.
        MoviePlayerPlugin.emit("playbackEnded", playbackActivity.buildPlaybackData(playbackActivity.getPositionSeconds(), playbackActivity.getDurationSeconds()));
        playbackActivity.finish();
    }
}
