/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls; structure text is read by CDK (chemaxon.formats.MolImporter). */
package com.im.df.api.chem;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.io.IOException;

/**
 * The value of a structure field: a molecule, or the structure as text (any format) that is read
 * into a molecule when first needed.
 */
public class MarvinStructure {

    private Molecule molecule;
    private final String source;

    /** An empty structure. */
    public MarvinStructure() {
        this.molecule = new Molecule();
        this.source = null;
    }

    public MarvinStructure(Molecule molecule) {
        this.molecule = molecule;
        this.source = null;
    }

    public MarvinStructure(String source) {
        this(source, true);
    }

    /**
     * @param source the structure as text
     * @param readNow whether the text is read at once (true) or when the molecule is first needed
     */
    public MarvinStructure(String source, boolean readNow) {
        this.source = source;
        if (readNow) {
            getNative();
        }
    }

    /** The molecule (read from the text on first use); IllegalArgumentException if the text is no structure. */
    public synchronized Molecule getNative() {
        if (molecule == null) {
            try {
                molecule = MolImporter.importMol(source);
            } catch (IOException ex) {
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
        }
        return molecule;
    }

    /** The molecule with 2D coordinates (a cleaned copy if it has none). */
    public Molecule getNative2D() {
        Molecule m = getNative();
        if (m.getDim() >= 2) {
            return m;
        }
        Molecule copy = m.cloneMolecule();
        Cleaner.clean(copy, 2, null);
        return copy;
    }

    @Override
    public String toString() {
        return source != null ? source : "MarvinStructure[" + molecule + "]";
    }
}
