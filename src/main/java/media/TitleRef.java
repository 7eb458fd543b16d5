/*
 * A title on the embed site, as the movie page names it: its id and its media type (movie or tv).
 */
package media;

public final class TitleRef {
    public final String id;
    public final String type;

    public TitleRef(String id, String type) {
        this.id = id;
        this.type = type;
    }
}
