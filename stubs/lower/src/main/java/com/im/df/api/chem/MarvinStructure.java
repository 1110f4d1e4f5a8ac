/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.chem;

import chemaxon.struc.Molecule;

/**
 * The value of a structure field: a molecule, or the structure as text (any format) that is read
 * into a molecule when first needed.
 */
public class MarvinStructure {

    private static final String NEEDS_ENGINE = "reading structure text needs the chemistry engine (CDK hand-on)";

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

    /** The molecule (read from the text on first use). */
    public synchronized Molecule getNative() {
        if (molecule == null) {
            throw new UnsupportedOperationException(NEEDS_ENGINE);
        }
        return molecule;
    }

    /** The molecule with 2D coordinates. */
    public Molecule getNative2D() {
        Molecule m = getNative();
        if (m.getDim() >= 2) {
            return m;
        }
        throw new UnsupportedOperationException("2D clean of a structure needs the chemistry engine (CDK hand-on)");
    }

    @Override
    public String toString() {
        return source != null ? source : "MarvinStructure[" + molecule + "]";
    }
}
