/*
 * Stand-in for the media player library's player interface (a device: plain). See engine.PlayerEngine.
 */
package playback;

public interface PlayerHandle {
}
