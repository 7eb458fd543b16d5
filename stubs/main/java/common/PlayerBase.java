/*
 * Stand-in for the media player library's base player: which commands the player takes.
 */
package common;

import playback.PlayerHandle;

public abstract class PlayerBase implements PlayerHandle {
    public abstract boolean isCommandAvailable(int command);
}
