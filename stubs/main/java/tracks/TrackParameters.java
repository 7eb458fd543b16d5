/*
 * Stand-in for the media player library's track selection parameters: per track type, an
 * override and whether the type is disabled; the text preferences.
 */
package tracks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TrackParameters {
    public final Map<Integer, String> overrides;
    public final Set<Integer> disabledTypes;
    public final int ignoredFlags;
    public final String[] languages;
    public final int roleFlags;

    public TrackParameters(TrackParametersBuilder builder) {
        overrides = new HashMap<>(builder.overrides);
        disabledTypes = new HashSet<>(builder.disabledTypes);
        ignoredFlags = builder.ignoredFlags;
        languages = builder.languages.clone();
        roleFlags = builder.roleFlags;
    }
}
