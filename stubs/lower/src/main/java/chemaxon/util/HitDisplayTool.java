/* Stand-in for the absent chemistry toolkit (chemaxon.util): only the members the IJC core module calls. */
package chemaxon.util;

import chemaxon.sss.search.MolSearchOptions;
import chemaxon.sss.search.SearchException;
import chemaxon.standardizer.Standardizer;
import chemaxon.struc.Molecule;

/** Searches a query in a target and returns the hits one by one, coloured and aligned as set. */
public class HitDisplayTool {

    private final HitColoringAndAlignmentOptions displayOptions;
    private final MolSearchOptions searchOptions;
    private final Molecule query;
    private final Standardizer standardizer;
    private Molecule target;

    public HitDisplayTool(HitColoringAndAlignmentOptions displayOptions, MolSearchOptions searchOptions,
            Molecule query, Standardizer standardizer) {
        this.displayOptions = displayOptions;
        this.searchOptions = searchOptions;
        this.query = query;
        this.standardizer = standardizer;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    /** The next hit, or null when there are no more. */
    public Molecule getNextHit() throws SearchException {
        throw new UnsupportedOperationException("needs the chemistry engine (CDK hand-on)");
    }
}
