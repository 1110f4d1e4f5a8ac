/* Stand-in for the absent chemistry toolkit (chemaxon.calculations.clean): only the members the IJC core module calls. */
package chemaxon.calculations.clean;

import chemaxon.struc.Molecule;

/** Computes atom coordinates (2D or 3D clean). */
public final class Cleaner {

    private Cleaner() {
    }

    /** Cleans {@code mol} in {@code dim} dimensions; {@code options} may be null. */
    public static void clean(Molecule mol, int dim, String options) {
        if (mol.isEmpty()) {
            mol.setDim(dim);
            return;
        }
        throw new UnsupportedOperationException("needs the chemistry engine (CDK hand-on)");
    }
}
