/*
 * Stand-in for the media player library's player (a device: plain). It plays no media: the
 * media's length comes from the system property player.lengthSec (30 by default), prepare goes
 * buffering then ready, playing advances with the main looper's clock and ends at the length. A URL
 * that is not http(s) is a playback error. Events reach listeners on the main looper.
 */
package engine;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import common.PlayerBase;

import java.util.ArrayList;
import java.util.List;

import playback.PlaybackError;
import playback.PlayerEvents;

import tracks.TrackParameters;
import tracks.TrackParametersBuilder;

public class PlayerEngine extends PlayerBase {
    /** Audio focus as Android's AudioManager grants it. */
    public static final class AudioFocus {
        private final AudioManager audioManager;

        AudioFocus(Context context) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        /** 1: play when ready; -1: do not play. */
        public int update(int state, boolean playWhenReady) {
            if (!playWhenReady) {
                return -1;
            }
            return audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? 1 : -1;
        }
    }

    public final AudioFocus audioFocus;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PlayerEvents> listeners = new ArrayList<>();
    private final long lengthMs = (long) (Double.parseDouble(System.getProperty("player.lengthSec", "30")) * 1000);
    private final Runnable endTask = this::end;
    private TrackParameters trackParameters = new TrackParameters(new TrackParametersBuilder(null));
    private String url = "";
    private int state = 1;
    private boolean playWhenReady;
    private boolean playing;
    private long positionMs;
    private long playingSinceMs;

    public PlayerEngine(Context context) {
        audioFocus = new AudioFocus(context);
    }

    public void addListener(PlayerEvents listener) {
        listeners.add(listener);
    }

    public void setMediaUrl(String url) {
        this.url = url == null ? "" : url;
    }

    public void prepare() {
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            handler.post(() -> {
                for (PlayerEvents listener : new ArrayList<>(listeners)) {
                    listener.onError(new PlaybackError("Source error: " + url));
                }
            });
            return;
        }
        setState(2);
        handler.post(() -> setState(3));
    }

    public void play() {
        int focus = audioFocus.update(state, true);
        updatePlayWhenReady(focus, focus != -1 ? 1 : 2, true);
    }

    public void updatePlayWhenReady(int focusResult, int reason, boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        setPlaying(playWhenReady && focusResult != -1 && state == 3);
    }

    public void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Player is accessed on the wrong thread");
        }
    }

    public int getPlaybackState() {
        return state;
    }

    /**
     * Fixed at 0 because this stub holds one media item, where the library's player gives the
     * index of its current item.
     */
    public int getCurrentIndex() {
        return 0;
    }

    public long getDurationMs() {
        return state == 1 ? -1 : lengthMs;
    }

    public long getCurrentPositionMs() {
        return playing ? Math.min(lengthMs, positionMs + SystemClock.uptimeMillis() - playingSinceMs) : positionMs;
    }

    /**
     * The item index and the last argument are ignored, since this stub holds a single media item
     * and only clamps the position to 0 through the length, where the library's player seeks to
     * the item at that index.
     */
    public void seekTo(int index, long positionMs, boolean ignored) {
        boolean wasPlaying = playing;
        setPlaying(false);
        this.positionMs = Math.max(0, Math.min(lengthMs, positionMs));
        setPlaying(wasPlaying);
    }

    /**
     * Only command 29 is reported available in this stub, where the library's player reports each
     * command it supports.
     */
    @Override
    public boolean isCommandAvailable(int command) {
        // 29: set track selection parameters.
        return command == 29;
    }

    public TrackParameters getTrackParameters() {
        return trackParameters;
    }

    public void setTrackParameters(TrackParameters trackParameters) {
        this.trackParameters = trackParameters;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        playing = false;
        state = 1;
    }

    private void setPlaying(boolean playing) {
        if (this.playing == playing) {
            return;
        }
        if (playing) {
            playingSinceMs = SystemClock.uptimeMillis();
            handler.postDelayed(endTask, lengthMs - positionMs);
        } else {
            positionMs = getCurrentPositionMs();
            handler.removeCallbacks(endTask);
        }
        this.playing = playing;
        for (PlayerEvents listener : new ArrayList<>(listeners)) {
            listener.onPlayingChanged(playing);
        }
    }

    private void end() {
        setPlaying(false);
        positionMs = lengthMs;
        setState(4);
    }

    private void setState(int state) {
        this.state = state;
        for (PlayerEvents listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(state);
        }
    }
}
