/* Stand-in for the absent chemistry toolkit (chemaxon.util): only the members the IJC core module calls. */
package chemaxon.util;

import chemaxon.struc.Molecule;

/** Accepts or rejects molecules. */
public interface MolFilter {

    boolean accept(Molecule mol);
}
