/*
 * Stand-in for the media player library's listener: playing changes, errors and states
 * (1 idle, 2 buffering, 3 ready, 4 ended).
 */
package playback;

public interface PlayerEvents {
    void onPlayingChanged(boolean playing);

    void onError(PlaybackError error);

    void onStateChanged(int state);
}
