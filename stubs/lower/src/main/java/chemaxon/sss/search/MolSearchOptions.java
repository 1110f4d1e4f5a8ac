/* Stand-in for the absent chemistry toolkit (chemaxon.sss.search): only the members the IJC core module calls; searches hand on to CDK (SubstructureMatcher). */
package chemaxon.sss.search;

import java.util.LinkedHashMap;
import java.util.Map;

/** Options of a molecule search: the search type, Markush and hit settings, named options. */
public class MolSearchOptions {

    private int searchType;
    private boolean markushEnabled;
    private int hitIndexType;
    private final Map<String, String> options = new LinkedHashMap<>();

    public MolSearchOptions(int searchType) {
        this.searchType = searchType;
    }

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public boolean isMarkushEnabled() {
        return markushEnabled;
    }

    public void setMarkushEnabled(boolean markushEnabled) {
        this.markushEnabled = markushEnabled;
    }

    public int getHitIndexType() {
        return hitIndexType;
    }

    public void setHitIndexType(int hitIndexType) {
        this.hitIndexType = hitIndexType;
    }

    /** A named option, or null when not set. */
    public String getOption(String name) {
        return options.get(name);
    }

    /** Sets a named option; a null value removes it. */
    public void setOption(String name, String value) {
        if (value == null) {
            options.remove(name);
        } else {
            options.put(name, value);
        }
    }

    public Map<String, String> getOptions() {
        return new LinkedHashMap<>(options);
    }

    /** Copies all settings, the search type included, into {@code target}. */
    public void clonecopy(MolSearchOptions target) {
        clonecopyOptions(target);
        target.searchType = searchType;
    }

    /** Copies the options (not the search type) into {@code target}. */
    public void clonecopyOptions(MolSearchOptions target) {
        target.markushEnabled = markushEnabled;
        target.hitIndexType = hitIndexType;
        target.options.clear();
        target.options.putAll(options);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("searchType:").append(searchType);
        sb.append(";markushEnabled:").append(markushEnabled);
        sb.append(";hitIndexType:").append(hitIndexType);
        for (Map.Entry<String, String> e : options.entrySet()) {
            sb.append(';').append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }
}
