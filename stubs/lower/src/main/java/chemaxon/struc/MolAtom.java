/* Stand-in for the absent chemistry toolkit (chemaxon.struc): only the members the IJC core module calls; it hands on to CDK. */
package chemaxon.struc;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IPseudoAtom;

/** An atom of a {@link Molecule}: a view of a CDK atom. R-group atoms are CDK pseudo atoms labelled "R1", "R2"... */
public class MolAtom {

    /** Atomic number of an R-group attachment atom. */
    public static final int RGROUP = 134;

    private final IAtom atom;

    MolAtom(IAtom atom) {
        this.atom = atom;
    }

    public int getAtno() {
        if (rgroupOf(atom) >= 0) {
            return RGROUP;
        }
        Integer n = atom.getAtomicNumber();
        return n == null ? 0 : n;
    }

    /** The R-group number of an R-group atom ("R" alone or "R#" give 0); 0 for other atoms. */
    public int getRgroup() {
        return Math.max(0, rgroupOf(atom));
    }

    /** Pseudo atoms (R-group and other query atoms) make a query. */
    public boolean isQuery() {
        return atom instanceof IPseudoAtom;
    }

    /** The R-group number of an atom labelled "R", "R#" or "R<n>", or -1 if it is not an R-group atom. */
    public static int rgroupOf(IAtom atom) {
        if (!(atom instanceof IPseudoAtom) || ((IPseudoAtom) atom).getLabel() == null) {
            return -1;
        }
        String label = ((IPseudoAtom) atom).getLabel();
        if (label.equals("R") || label.equals("R#")) {
            return 0;
        }
        return label.matches("R\\d+") ? Integer.parseInt(label.substring(1)) : -1;
    }
}
