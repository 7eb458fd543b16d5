/*
 * Stand-in for the media player library's playback error.
 */
package playback;

public class PlaybackError extends Exception {
    public PlaybackError(String message) {
        super(message);
    }
}
