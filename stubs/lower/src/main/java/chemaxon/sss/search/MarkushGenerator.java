/* Stand-in for the absent chemistry toolkit (chemaxon.sss.search): only the members the IJC core module calls. */
package chemaxon.sss.search;

import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

/** Builds an R-group (Markush) structure covering target molecules around a query core. */
public class MarkushGenerator {

    private Molecule query;
    private Molecule[] targets;

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public void setTargets(Molecule[] targets) {
        this.targets = targets;
    }

    public RgMolecule generate() throws SearchException {
        throw new UnsupportedOperationException("needs the chemistry engine (CDK hand-on)");
    }
}
