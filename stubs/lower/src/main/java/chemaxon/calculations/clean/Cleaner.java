/* Stand-in for the absent chemistry toolkit (chemaxon.calculations.clean): only the members the IJC core module calls; it hands on to CDK. */
package chemaxon.calculations.clean;

import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.matchers.IRGroup;
import org.openscience.cdk.isomorphism.matchers.IRGroupList;
import org.openscience.cdk.layout.StructureDiagramGenerator;

/** Computes 2D atom coordinates with CDK's structure diagram generator; options are ignored. */
public final class Cleaner {

    private Cleaner() {
    }

    /** Cleans {@code mol} in {@code dim} dimensions (only 2 is available); {@code options} may be null. */
    public static void clean(Molecule mol, int dim, String options) {
        // Any dimension other than 2 throws in this stub, unlike the toolkit's Cleaner, which also
        // cleans in 3D. The options string is never read.
        if (dim != 2) {
            throw new UnsupportedOperationException("only 2D clean is available (CDK hand-on)");
        }
        layout(mol.getContainer());
        if (mol instanceof RgMolecule) {
            for (IRGroupList list : ((RgMolecule) mol).getDefinitions().values()) {
                for (IRGroup g : list.getRGroups()) {
                    layout(g.getGroup());
                }
            }
        }
        mol.setDim(2);
    }

    private static void layout(IAtomContainer c) {
        try {
            if (!c.isEmpty()) {
                new StructureDiagramGenerator().generateCoordinates(c);
            }
        } catch (CDKException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }
}
