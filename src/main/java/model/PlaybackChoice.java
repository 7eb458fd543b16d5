/*
 * What the caller asked to play: season and episode (0 when not chosen), preferred language and
 * quality (empty when any will do).
 */
package model;

public final class PlaybackChoice {
    public int season;
    public int episode;
    public String language;
    public String quality;
}
