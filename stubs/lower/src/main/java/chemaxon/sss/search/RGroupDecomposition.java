/* Stand-in for the absent chemistry toolkit (chemaxon.sss.search): only the members the IJC core module calls. */
package chemaxon.sss.search;

import chemaxon.struc.Molecule;

/** Splits target molecules into a core (the query) and the R-groups attached to it. */
public class RGroupDecomposition {

    private static final String NEEDS_ENGINE = "needs the chemistry engine (CDK hand-on)";

    private boolean align;
    private Molecule query;
    private Molecule target;

    public void setAlign(boolean align) {
        this.align = align;
    }

    public boolean isAlign() {
        return align;
    }

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    /** Header row of the ligand table: element 0 the core, element N the definition of R-group N. */
    public Molecule[] getLigandTableHeader(int option1, int option2) {
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }

    /** One row per hit: element 0 the structure, element N the ligand at R-group N; null if no hit. */
    public Molecule[][] findLigandTable(int option1, int option2) throws SearchException {
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }

    /** The row of the first hit, or null if no hit. */
    public Molecule[] findLigandTableRow(int option) throws SearchException {
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }
}
