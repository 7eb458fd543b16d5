/*
 * Stand-in for the media player library's parameters builder: a copy of some parameters to change.
 */
package tracks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TrackParametersBuilder {
    public final Map<Integer, String> overrides = new HashMap<>();
    public final Set<Integer> disabledTypes = new HashSet<>();
    public int ignoredFlags;
    public String[] languages = new String[0];
    public int roleFlags;

    public TrackParametersBuilder(TrackParameters parameters) {
        if (parameters != null) {
            overrides.putAll(parameters.overrides);
            disabledTypes.addAll(parameters.disabledTypes);
            ignoredFlags = parameters.ignoredFlags;
            languages = parameters.languages.clone();
            roleFlags = parameters.roleFlags;
        }
    }

    public void clearType(int type) {
        overrides.remove(type);
    }

    public void enableType(int type) {
        disabledTypes.remove(type);
    }

    public void setLanguages(String[] languages) {
        this.languages = languages;
    }
}
